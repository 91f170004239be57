/*
 * Converts density-independent pixels to physical pixels and reads the system status bar height in
 * pixels.
 */
package com.seldarex.emm.baseui.util;

import android.app.Activity;
import android.content.Context;

/**
 * 尺寸换算及状态栏高度
 */
public class DisplayUtil {

    /**
     * dp 转 px，四舍五入。例如密度 3.0 时 230dp 为 690px。
     */
    public static int dip2px(Context context, int dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: at
        // density 2.75, 10dp gives 27.5 + 0.5 = 28.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 状态栏高度，取系统 dimen "status_bar_height"；系统没有该值时为 0。
     */
    public static int getStatusBarHeight(Activity activity) {
        // getIdentifier returns 0 when the platform lacks this resource, and the check below turns
        // that into a height of 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
