/*
 * Colours the status bar or makes it transparent, and the method chosen depends on the API level.
 * From Lollipop the window paints the bar itself. KitKat only offers a translucent bar, so a
 * coloured view the height of the status bar is added to the DecorView instead. On KitKat,
 * setColorNoTranslucent also makes the content root fit system windows, so content starts below
 * that fake bar. The fake bar and the shifted view are marked with tags, so repeated calls reuse
 * or skip them instead of stacking.
 */
package com.seldarex.emm.baseui.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 状态栏着色：整条状态栏着色，或让内容延伸到状态栏下再补一条假的状态栏。
 * 低于 4.4 的系统不能改状态栏，这些方法什么也不做。
 */
public class StatusBarUtil {

    /**
     * 标记补在 DecorView 上的假状态栏，重复调用时复用它
     */
    private static final String FAKE_STATUS_BAR_TAG = "emm_fake_status_bar";
    /**
     * 标记已经下移过状态栏高度的 View，避免重复下移
     */
    private static final int TAG_KEY_HAVE_SET_OFFSET = -123;

    /**
     * 状态栏设为不透明的 color
     */
    public static void setColorNoTranslucent(Activity activity, int color) {
        // On Lollipop and later, drawing system bar backgrounds must be enabled and translucency
        // cleared, otherwise setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Alpha 0 makes the fake bar fully opaque, because addTranslucentView uses 255 minus
            // alpha as the opacity.
            addTranslucentView(activity, color, 0);
            // Without this step, content would be laid out under the translucent bar and hidden by
            // the fake bar.
            setRootViewFitsSystemWindows(activity);
        }
    }

    /**
     * 状态栏全透明，内容延伸到状态栏下；needOffsetView（一般是标题栏）向下让出状态栏高度。
     */
    public static void setTransparentForImageView(Activity activity, View needOffsetView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // LAYOUT_FULLSCREEN lets content lay out under the status bar. LAYOUT_STABLE keeps the
            // insets the same whether or not the bars are shown.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // KitKat has no fully transparent option. A translucent bar is the closest it offers,
            // and content still extends under it.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (needOffsetView != null) {
            // The tag stops a second call from adding the status bar height again. For example,
            // with a 72px bar, a top margin of 0 becomes 72px on the first call and stays 72px on
            // later calls.
            Object haveSetOffset = needOffsetView.getTag(TAG_KEY_HAVE_SET_OFFSET);
            if (haveSetOffset instanceof Boolean && (Boolean) haveSetOffset) {
                return;
            }
            ViewGroup.LayoutParams params = needOffsetView.getLayoutParams();
            // Only views whose layout params carry margins can be shifted. Other views are still
            // tagged below, so they are not examined again.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) params;
                layoutParams.setMargins(layoutParams.leftMargin,
                        layoutParams.topMargin + DisplayUtil.getStatusBarHeight(activity),
                        layoutParams.rightMargin, layoutParams.bottomMargin);
                // The params are set back so the view requests a new layout with the changed
                // margin.
                needOffsetView.setLayoutParams(layoutParams);
            }
            needOffsetView.setTag(TAG_KEY_HAVE_SET_OFFSET, true);
        }
    }

    /**
     * 在 DecorView 顶部放一条状态栏高度的色块，颜色为 color，alpha（0-255）越大越不透明。
     */
    public static void addTranslucentView(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The argument is inverted: alpha 0 gives opacity 255, alpha 255 gives a fully transparent
        // bar, and alpha 55 gives opacity 200.
        int barColor = Color.argb(255 - clampAlpha(alpha), Color.red(color), Color.green(color), Color.blue(color));
        View fakeStatusBar = decorView.findViewWithTag(FAKE_STATUS_BAR_TAG);
        // An existing fake bar is reused and recoloured, so repeated calls never add a second one.
        // A bar hidden with GONE is shown again.
        if (fakeStatusBar != null) {
            if (fakeStatusBar.getVisibility() == View.GONE) {
                fakeStatusBar.setVisibility(View.VISIBLE);
            }
            fakeStatusBar.setBackgroundColor(barColor);
        } else {
            View statusBarView = new View(activity);
            // The height is the status bar height from DisplayUtil. When the system has no such
            // value it is 0 and the bar takes no space.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.getStatusBarHeight(activity));
            statusBarView.setLayoutParams(params);
            statusBarView.setBackgroundColor(barColor);
            statusBarView.setTag(FAKE_STATUS_BAR_TAG);
            // The bar is added as the last child, so it is drawn over the DecorView's earlier
            // children.
            decorView.addView(statusBarView);
        }
    }

    /**
     * alpha 为透明度：0 表示色块完全不透明
     */
    private static int clampAlpha(int alpha) {
        // Clamps to 0..255, so -10 becomes 0 and 300 becomes 255, and the inverted opacity above
        // never leaves the valid range.
        if (alpha < 0) {
            return 0;
        }
        return alpha > 255 ? 255 : alpha;
    }

    /**
     * 4.4 上半透明状态栏时，让内容根布局让出状态栏
     */
    private static void setRootViewFitsSystemWindows(Activity activity) {
        // Only the ViewGroup children of the content frame are changed. Fitting system windows
        // pads each one by the status bar inset, and clipToPadding keeps its children from drawing
        // into that padding.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View childView = parent.getChildAt(i);
            if (childView instanceof ViewGroup) {
                childView.setFitsSystemWindows(true);
                ((ViewGroup) childView).setClipToPadding(true);
            }
        }
    }
}
