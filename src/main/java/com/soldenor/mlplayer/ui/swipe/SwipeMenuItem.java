/*
 * Holds the layout resource id for one swipe menu entry and the Context it was built with. The id
 * stays 0 until setLayoutId is called.
 */
package com.soldenor.mlplayer.ui.swipe;

import android.content.Context;

public class SwipeMenuItem {
    private int layoutId = 0;

    private Context mContext;

    public SwipeMenuItem(Context context) {
        this.mContext = context;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
