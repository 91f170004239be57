/*
 * A base activity that hosts subclass content inside a wrapper layout with a custom on-screen
 * keyboard, and scrolls that content so the focused field stays above the keyboard. onCreate
 * installs the wrapper; the overridden setContentView then inflates each subclass layout into the
 * wrapper's FrameLayout, so subclasses must call it after super.onCreate. Fields registered
 * through addShowEMMKeyboardEditTexts open the custom keyboard on touch and record themselves as
 * the current field on focus. Keyboard visibility changes then call onVisibilityChange, which
 * scrolls the content by the distance computed for that field. A press outside the focused field
 * and the keyboard closes whichever keyboard is open, and Back closes the custom keyboard before
 * leaving.
 */
package com.seldarex.emm.baseui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.seldarex.emm.baseui.util.EMMKeyboardUtil;
import com.seldarex.emm.baseui.view.EmmKeyboardView;

public class EMMKeyboardActivity extends Activity implements EmmKeyboardView.VisibilityChangeListener {


    /**
     * 用来外层包裹的容器
     */
    private FrameLayout mContentParent;
    /**
     * 内容布局
     */
    private View mContentLayout;
    /**
     * 键盘控制器
     */
    private EmmKeyboardView mKeyboardView;
    /**
     * 当前输入框
     */
    private EditText mCurrentEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This calls super directly because the override below would add into mContentParent,
        // which is still null at this point.
        super.setContentView(R.layout.emm_activity_base);
        initBaseLayout();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only layouts other than the wrapper (and other than 0) go into the container. Each call
        // adds another child rather than replacing one, and mContentLayout keeps the last child,
        // which is the view scrollKeyboard moves.
        if (layoutResID != R.layout.emm_activity_base && layoutResID != 0) {
            //将内容布局填充到容器中
            mContentLayout = LayoutInflater.from(this).inflate(layoutResID, null);
            mContentParent.addView(mContentLayout);
        } else {
            super.setContentView(layoutResID);
        }

    }

    private void initBaseLayout() {
        mContentParent = (FrameLayout) findViewById(R.id.emm_base_content);
        // Both views must exist in emm_activity_base; if keyboard_view is missing, the next line
        // throws NullPointerException.
        mKeyboardView = (EmmKeyboardView) findViewById(R.id.keyboard_view);
        mKeyboardView.setVisibilityChangeListener(this);
    }

    /**
     * 为需要显示EMM键盘的输入框添加触摸和焦点监听
     *
     * @param editTexts
     */
    public final void addShowEMMKeyboardEditTexts(final EditText... editTexts) {
        // Null or empty varargs do nothing, and null entries are skipped below.
        if (editTexts == null || editTexts.length <= 0) {
            return;
        }
        for (int i = 0; i < editTexts.length; i++) {
            if (editTexts[i] != null) {
                final int finalI = i;
                // Returning true consumes the touch, so the EditText's own onTouchEvent never
                // runs. Focus is therefore requested by hand, which fires the focus listener below
                // and sets mCurrentEt before showKeyboard. A custom keyboard already showing is
                // hidden first, so it reopens for the touched field.
                editTexts[i].setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        editTexts[finalI].requestFocus();
                        EMMKeyboardUtil.hideSystemKeyboard(EMMKeyboardActivity.this);
                        if (EMMKeyboardUtil.isShowing()) {
                            EMMKeyboardUtil.hideKeyboard();
                        }

                        EMMKeyboardUtil.showKeyboard(EMMKeyboardActivity.this, editTexts[finalI]);
                        return true;
                    }
                });
                editTexts[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            mCurrentEt = (EditText) v;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (EMMKeyboardUtil.isShowing()) {
            EMMKeyboardUtil.hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onVisibilityChange(View v, int visibility) {
        if (visibility == View.VISIBLE) {
            // A height of 0 means the keyboard has not been laid out since becoming visible. The
            // scroll is posted to the view's queue so it runs once getHeight returns a real value.
            int height = mKeyboardView.getHeight();
            if (height == 0) {
                mKeyboardView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollKeyboard(getNeeScrollHeight(mCurrentEt));
                    }
                });
            } else {
                scrollKeyboard(getNeeScrollHeight(mCurrentEt));
            }
        } else {
            // Hiding the keyboard returns the content to its unscrolled position.
            scrollKeyboard(0);
        }
    }

    /**
     * 防止输入框被遮住,进行滚动
     *
     * @param neeScrollHeight 需要滚动的距离
     */

    private void scrollKeyboard(int neeScrollHeight) {
        // A negative distance means the field already sits above the keyboard; clamping to 0 keeps
        // the content from scrolling downward.
        if (neeScrollHeight < 0) {
            neeScrollHeight = 0;
        }
        mContentLayout.scrollTo(0, neeScrollHeight);
    }

    /**
     * 获得输入框距离键盘的距离
     *
     * @param view
     * @return
     */
    private int getNeeScrollHeight(View view) {
        // A null view, with no field focused yet, gives 0, which resets any scroll.
        int neeScrollHeight = 0;
        if (view != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int heightPixels = outMetrics.heightPixels;
            int height = view.getHeight();
            int[] location = new int[2];
            view.getLocationInWindow(location);
            // The result is the keyboard height minus the space below the field. Example: screen
            // 1920, field top 1500, field height 100, keyboard 600 gives 600 - (1920 - 1500 - 100)
            // = 280. The content moves up 280 px, so the field's bottom meets the keyboard's top.
            // A field at top 400 gives -820, which scrollKeyboard clamps to 0.
            neeScrollHeight = mKeyboardView.getHeight() - (heightPixels - location[1] - height);
        }
        return neeScrollHeight;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        /**
         * 如果当前有焦点输入框是系统键盘
         * 点击输入框以外的区域需要对软键盘进行隐藏
         */
        switch (ev.getAction()) {
            // Only the initial press is checked, and the event is dispatched normally afterwards
            // either way.
            case MotionEvent.ACTION_DOWN:
                View view = getCurrentFocus();
                hideKeyboard(ev, view, this);
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    private void hideKeyboard(MotionEvent event, View view, Activity activity) {
        try {
            // This acts only while an EditText holds focus. The event's x and y are compared with
            // window locations from getLocationInWindow.
            if (view != null && (view instanceof EditText)) {
                int[] location = {0, 0};
                view.getLocationInWindow(location);
                int left = location[0], top = location[1], right = left + view.getWidth(), bootom = top + view.getHeight();
                // 判断焦点位置坐标是否在控件内，如果位置在控件外，则隐藏键盘
                if (event.getX() < left || event.getX() > right || event.getY() < top || event.getY() > bootom) {
                    // With the custom keyboard open, a press inside the keyboard's own bounds must
                    // not close it. Otherwise the system soft keyboard is hidden through the
                    // field's window token.
                    if (EMMKeyboardUtil.isShowing()) {
                        int[] location1 = {0, 0};
                        mKeyboardView.getLocationInWindow(location1);
                        int left1 = location1[0], top1 = location1[1], right1 = left1 + mKeyboardView.getWidth(), bootom1 = top1 + mKeyboardView.getHeight();
                        // 判断点击位置是否在键盘内，如果位置在键盘外，则隐藏键盘
                        if (event.getX() < left1 || event.getX() > right1 || event.getY() < top1 || event.getY() > bootom1) {
                            // 隐藏键盘
                            EMMKeyboardUtil.hideKeyboard();
                        }
                    } else {
                        // 隐藏系统软键盘
                        IBinder token = view.getWindowToken();
                        InputMethodManager inputmanger = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // HIDE_NOT_ALWAYS does not hide a soft keyboard that was shown with
                        // SHOW_FORCED.
                        inputmanger.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }
            }
        } catch (Exception e) {
            // Any exception during the check is printed and swallowed, so touch dispatch still
            // continues.
            e.printStackTrace();
        }
    }
}
