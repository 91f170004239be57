/*
 * A PopupWindow whose drop-down height, from API 24 on, is recomputed on every show so that it
 * fills only the space below the anchor.
 */
package com.seldarex.emm.baseui.view;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 全屏高度的下拉 PopupWindow。7.0 起 MATCH_PARENT 高度的 showAsDropDown 会盖住锚点，
 * 这里把高度改为锚点下沿到屏幕底部的距离，让弹窗从锚点下方开始。
 */
public class CustomPopupWindowView extends PopupWindow {

    public CustomPopupWindowView(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect visibleFrame = new Rect();
            anchor.getGlobalVisibleRect(visibleFrame);
            // For example, on a 2340px screen with the anchor's visible bottom at 300px the height
            // becomes 2040px. On these versions it replaces any height the caller set.
            int height = anchor.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
            setHeight(height);
        }
        super.showAsDropDown(anchor);
    }
}
