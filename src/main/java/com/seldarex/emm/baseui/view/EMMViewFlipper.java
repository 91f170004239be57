/*
 * A ViewFlipper that both constructors set up with a fixed flip interval and vertical slide
 * animations. Automatic flipping still has to be started through the ViewFlipper API.
 */
package com.seldarex.emm.baseui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * 跑马灯用的 ViewFlipper：每页停留 3 秒，新页从下方移入，旧页向上移出。
 */
public class EMMViewFlipper extends ViewFlipper {

    private static final int FLIP_INTERVAL = 3000;
    private static final int ANIM_DURATION = 500;

    public EMMViewFlipper(Context context) {
        super(context);
        initFlipper();
    }

    public EMMViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFlipper();
    }

    private void initFlipper() {
        setFlipInterval(FLIP_INTERVAL);
        // Y moves from 1 to 0 of the page's own height, so the incoming page starts one full
        // height below and slides up into place.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(ANIM_DURATION);
        // Y moves from 0 to -1 height, so the old page leaves upward while the new one enters.
        // Both animations last 500ms, well under the 3000ms interval.
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);
        out.setDuration(ANIM_DURATION);
        setInAnimation(in);
        setOutAnimation(out);
    }
}
