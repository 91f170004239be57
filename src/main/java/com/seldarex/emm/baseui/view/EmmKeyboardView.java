/*
 * A KeyboardView that reports its own visibility changes to one registered listener by overriding
 * setVisibility.
 */
package com.seldarex.emm.baseui.view;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.View;

/**
 * EMM 安全键盘视图。EMMKeyboardUtil 通过 setVisibility 显示或隐藏它，每次显隐变化都通知
 * VisibilityChangeListener，宿主页面据此滚动内容，让输入框留在键盘上方。
 */
public class EmmKeyboardView extends KeyboardView {

    /**
     * Only one listener is held. Setting another replaces it, and null turns notifications off.
     */
    private VisibilityChangeListener mVisibilityChangeListener;

    public EmmKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmmKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVisibilityChangeListener(VisibilityChangeListener listener) {
        this.mVisibilityChangeListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // The old value is read before super changes it, so setting VISIBLE twice notifies only
        // once. The callback sees the view already in its new state.
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // 只在显隐真正变化时通知
        if (oldVisibility != visibility && mVisibilityChangeListener != null) {
            mVisibilityChangeListener.onVisibilityChange(this, visibility);
        }
    }

    /**
     * 键盘显隐变化的回调，visibility 为 View.VISIBLE / INVISIBLE / GONE
     */
    public interface VisibilityChangeListener {
        void onVisibilityChange(View v, int visibility);
    }
}
