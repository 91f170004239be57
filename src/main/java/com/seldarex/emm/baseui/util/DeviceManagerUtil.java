/*
 * Static helpers for device-admin and usage checks. checkDeviceManagerActivate returns true unless
 * the init setting enables the check and device admin is inactive; in that case it shows a prompt
 * whose button starts activation. isNoSwitch uses isHasOption to see whether the system offers a
 * usage-access settings screen and, if it does, whether usage stats can be read. getTopTask reads
 * the first running task, and isTopActivity compares that task's top activity with a given
 * component.
 */
package com.seldarex.emm.baseui.util;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.seldarex.emm.base.util.EMMInitSettingUtil;
import com.seldarex.emm.baseui.R;
import com.seldarex.emm.mdm.MDMUtils;

import java.util.List;

/**
 * 设备管理工具类
 *
 */
public class DeviceManagerUtil {


    /**
     * 检查设备管理器是否激活
     */
    public static boolean checkDeviceManagerActivate(final Context context) {

        // 如果系统设置条件允许,检查是否有激活设备管理器权限
        if (EMMInitSettingUtil.getInstance().getInitSettings().isOpenDeviceManagerCheck()) {
            // The check only runs when the init settings turn it on; otherwise the method returns
            // true.
            if (!MDMUtils.isDeviceManagerActivated(context)) {
                EMMDialog.showDialog(context, context.getString(R.string.active_device_admin_tip),
                        context.getString(R.string.to_activate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MDMUtils.activateDeviceManager(context);
                            }
                        }, true);

                // The result does not wait for the dialog; activation starts only from the button
                // callback, so a caller must check again later to see the new state.
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * 功能描述 : 判断是否有切换，有返回true,没有的话返回false
     * 开启读取app usage记录开关
     */
    public static boolean isNoSwitch(Context context) {

        boolean ret = false;
        // With no usage-access screen on the system, the result is true and no stats are queried.
        if (!isHasOption(context)) {

            ret = true;
        } else {
            // 通过UsageStatsManager获取。Context.USAGE_STATS_SERVICE
            UsageStatsManager sUsageStatsManager;
            long ts = System.currentTimeMillis();

            // "usagestats" is the value of Context.USAGE_STATS_SERVICE; the lookup goes through
            // the application context.
            sUsageStatsManager = (UsageStatsManager) context.getApplicationContext().getSystemService("usagestats");
            if (Build.VERSION.SDK_INT >= 21) {
                // Queries the whole range from epoch 0 to now. A null or empty list gives false,
                // and any entry gives true.
                List<UsageStats> queryUsageStats = sUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0,
                        ts);
                if (queryUsageStats == null || queryUsageStats.isEmpty()) {
                    ret = false;
                } else {
                    ret = true;
                }
            } else {
                // Below API 21 no query is made, and the result is true.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 功能描述 : 判断系统是否提供读取app usage记录的设置项
     */
    public static boolean isHasOption(Context context) {
        boolean isHas = false;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones an implicit startActivity could open.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && !list.isEmpty()) {
            isHas = true;
        }
        return isHas;
    }
    /**
     * 获取当前最顶部的任务
     */
    public static ActivityManager.RunningTaskInfo getTopTask(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the top one; on newer Android versions getRunningTasks may
        // report only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            return tasks.get(0);
        }
        return null;
    }
    public static boolean isTopActivity(Context context, String packageName, String activityClassName) {
        ActivityManager.RunningTaskInfo runningTaskInfo = getTopTask(context);
        if (null == runningTaskInfo) {
            return false;
        } else {
            ComponentName name = runningTaskInfo.topActivity;
            // Both the package and the class must match exactly, so activityClassName has to be
            // the fully qualified name that getClassName returns.
            return name.getPackageName().equals(packageName) && name.getClassName().equals(activityClassName);
        }
    }
}
