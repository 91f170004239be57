// Stand-in for GSYVideoPlayer's (vendored as com.gsyvideo) CommonUtil.
package com.gsyvideo.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Window helpers for the players.
 */
public class CommonUtil {

    /**
     * Hides the navigation and status bars; they come back for a while on a swipe from the edge.
     * Only an Activity context has a window to change.
     */
    public static void hideNavKey(Context context) {
        if (context instanceof Activity) {
            View decorView = ((Activity) context).getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
