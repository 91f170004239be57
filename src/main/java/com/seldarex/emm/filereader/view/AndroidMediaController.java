/*
 * Extends the platform MediaController so that an optional support ActionBar is shown and hidden
 * together with the controller. show and hide first run the platform behavior and then apply the
 * same change to the bar when one is set. hide also sets every view in hiddenViews to GONE and
 * empties that list.
 */
package com.seldarex.emm.filereader.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import java.util.ArrayList;

public class AndroidMediaController extends android.widget.MediaController {

    private ActionBar supportActionBar;
    private ArrayList<View> hiddenViews = new ArrayList<>();

    public AndroidMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        // no extra setup needed
    }

    public AndroidMediaController(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Storing null detaches the bar, so later show and hide calls leave it alone. A non-null bar
     * is matched at once to the controller's current isShowing state rather than waiting for the
     * next show or hide.
     */
    public void setSupportActionBar(@Nullable ActionBar supportActionBar) {
        this.supportActionBar = supportActionBar;
        if (supportActionBar == null) {
            return;
        }
        if (isShowing()) {
            supportActionBar.show();
        } else {
            supportActionBar.hide();
        }
    }

    @Override
    public void show() {
        super.show();
        if (supportActionBar != null) {
            supportActionBar.show();
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        // Each listed view is set to GONE once, and the list is then cleared, so a later hide does
        // not touch those views again.
        for( View view : hiddenViews){
            view.setVisibility(View.GONE);
        }
        hiddenViews.clear();
    }
}
