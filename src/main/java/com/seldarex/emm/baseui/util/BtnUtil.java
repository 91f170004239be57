/*
 * Throttles repeated clicks with process-wide static timestamps. Each check returns true while the
 * last accepted click is under 1.5 s old (or 4 s for the second method); otherwise it records now
 * as the new accepted click. The two methods keep separate timestamps.
 */
package com.seldarex.emm.baseui.util;

public class BtnUtil {
    // 最后一次单击的时间
    private static long lastClickTime;
    // 最后一次点击的时间间隔
    private static long timeGaps;
    // 本次点击的时间
    private static long nowClickTimes;
    // 最后一次点击的时间
    private static long lastClickTimes;

    /**
     * 是否快速双击
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A rejected click leaves lastClickTime unchanged, so the window counts from the last
        // accepted click. A timeD of 0 (same millisecond) is accepted, and so is the first call,
        // where lastClickTime is 0.
        if (0 < timeD && timeD < 1500) {
            return true;
        } else {
            lastClickTime = time;
        }
        return false;
    }

    /**
     * 判断快速双击
     * 间隔时间为4s
     */
    public static boolean isFastDoubleClicks() {
        nowClickTimes = System.currentTimeMillis();
        timeGaps = nowClickTimes - lastClickTimes;
        if (0 < timeGaps && timeGaps < 4000) {
            return true;
        } else {
            lastClickTimes = nowClickTimes;
        }
        return false;
    }
}
