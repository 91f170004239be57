/*
 * Base activity that puts each page's layout into a frame of a shared base layout, next to a
 * custom keyboard view, and drives that keyboard for chosen EditTexts. Touching a registered field
 * moves focus to it, hides the system keyboard and shows the custom one. The focus listener
 * records the field in mCurrentEt, which the visibility callback reads later. When the keyboard
 * appears, the content layout scrolls up so the field sits above it, and it scrolls back to 0 when
 * the keyboard hides. Subclasses must call super.onCreate before setContentView(int) with their
 * own layout, since the frame is looked up in onCreate.
 */
package com.seldarex.emm.baseui;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.seldarex.emm.baseui.util.EMMKeyboardUtil;
import com.seldarex.emm.baseui.view.EmmKeyboardView;

/**
 * 自定义键盘工具
 */

public class EMMKeyboardAppcompatActivity extends AppCompatActivity implements EmmKeyboardView.VisibilityChangeListener {

    /**
     * Frame from the base layout that holds the page content, looked up by initBaseLayout.
     */
    private FrameLayout mContentParent;
    private EmmKeyboardView mKeyboardView;
    /**
     * Scrolled by scrollKeyboard, and set only when setContentView gets a layout id other than the
     * base one.
     */
    private View mContentLayout; //页面内容布局
    /**
     * Last registered EditText to gain focus, used to work out the scroll height; losing focus
     * does not clear it.
     */
    private EditText mCurrentEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super directly so the override below does not wrap the base layout inside itself.
        super.setContentView(R.layout.emm_activity_base);
        initBaseLayout();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base layout and id 0 go straight to the framework; any other layout is inflated
        // without a parent and added to the frame.
        if (layoutResID == R.layout.emm_activity_base || layoutResID == 0) {
            super.setContentView(layoutResID);
        } else {
            mContentLayout = LayoutInflater.from(this).inflate(layoutResID, null);
            mContentParent.addView(mContentLayout);
        }
    }

    private void initBaseLayout() {
        mContentParent = findViewById(R.id.emm_base_content);
        mKeyboardView = findViewById(R.id.keyboard_view);
        mKeyboardView.setVisibilityChangeListener(this);
    }

    /**
     * Null or empty input does nothing, and null entries are skipped.
     */
    public final void addShowEMMKeyboardEditTexts(final EditText... editTexts) {
        if (editTexts == null || editTexts.length <= 0) {
            return;
        }
        for (int i = 0; i < editTexts.length; i++) {
            if (editTexts[i] == null) {
                continue;
            }
            final int finalI = i;
            editTexts[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Requesting focus fires the focus listener below, so mCurrentEt is set before
                    // the keyboard is shown.
                    editTexts[finalI].requestFocus();
                    EMMKeyboardUtil.hideSystemKeyboard(EMMKeyboardAppcompatActivity.this);
                    // An open keyboard is hidden first, so it shows again bound to the newly
                    // touched field.
                    if (EMMKeyboardUtil.isShowing()) {
                        EMMKeyboardUtil.hideKeyboard();
                    }
                    EMMKeyboardUtil.showKeyboard(EMMKeyboardAppcompatActivity.this, editTexts[finalI]);
                    // Returning true consumes the touch, so the EditText's own touch handling does
                    // not run.
                    return true;
                }
            });
            editTexts[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        mCurrentEt = (EditText) view;
                    }
                }
            });
        }
    }

    /**
     * 处理软键盘回退事件
     */
    @Override
    public void onBackPressed() {
        // A first back press only closes the custom keyboard; a second one reaches the default
        // handling.
        if (EMMKeyboardUtil.isShowing()) {
            EMMKeyboardUtil.hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onVisibilityChange(View view, int visibility) {
        if (visibility == View.VISIBLE) {
            int h = mKeyboardView.getHeight();
            // A height of 0 means the keyboard view is not laid out yet, so the scroll is posted
            // to run after layout, when getHeight is valid.
            if (h == 0) {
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
            scrollKeyboard(0);
        }
    }

    private void scrollKeyboard(int height) {
        // A negative height means the field already clears the keyboard, so the content is never
        // scrolled downward.
        if (height < 0) {
            height = 0;
        }
        mContentLayout.scrollTo(0, height);
    }

    /**
     * For example, screen 1920 px, field top at 1500, field height 100 and keyboard 600 give
     * 1920-1500=420, then 600-(420-100)=280 px of scroll; with a 300 px keyboard the result is
     * -20, and scrollKeyboard clamps it to 0.
     */
    private int getNeeScrollHeight(View currentEt) {
        int needScrollH = 0;
        if (currentEt != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int screenH = outMetrics.heightPixels;
            int currentEtH = currentEt.getHeight();
            int[] location = new int[2];
            currentEt.getLocationInWindow(location);
            // Despite its name, this is the distance from the field's top to the bottom of the
            // screen.
            int currentEtBottom =screenH - location[1];
            int keyboardViewH = mKeyboardView.getHeight();
            needScrollH = keyboardViewH-(currentEtBottom-currentEtH);
        }
        return needScrollH;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                View v = getCurrentFocus();
                // Only ACTION_DOWN is checked, and every event still goes to super, so views get
                // it as usual.
                hideKeyboard(ev, v, this);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 点击输入框外部时隐藏键盘
     */

    private void hideKeyboard(MotionEvent ev, View v, Activity activity) {
        try {
            // Acts only when the focused view is an EditText, and compares the touch point with
            // the field's bounds in the window.
            if (v != null && (v instanceof EditText)) {
                int[] l = { 0, 0 };
                v.getLocationInWindow(l);
                int left = l[0], top = l[1], right = left + v.getWidth(), bootom = top + v.getHeight();
                if (ev.getX() < left || ev.getX() > right || ev.getY() < top || ev.getY() > bootom) {
                    // With the custom keyboard open, a touch inside the keyboard view keeps it
                    // open; any other outside touch closes it.
                    if(EMMKeyboardUtil.isShowing()) {
                        int[] l1 = { 0, 0 };
                        mKeyboardView.getLocationInWindow(l1);
                        int left1 = l1[0], top1 = l1[1], right1 = left1 + mKeyboardView.getWidth(), bootom1 = top1 + mKeyboardView.getHeight();
                        if(ev.getX() < left1 || ev.getX() > right1 || ev.getY() < top1 || ev.getY() > bootom1) {
                            EMMKeyboardUtil.hideKeyboard();
                        }
                    } else {
                        IBinder token = v.getWindowToken();
                        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // HIDE_NOT_ALWAYS leaves the system keyboard open if it was forced to
                        // show.
                        inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so dispatchTouchEvent still passes the event on.
            e.printStackTrace();
        }
    }
}
