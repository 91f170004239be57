/*
 * Checks and requests the permission to draw over other apps, through one shared instance created
 * on first use. checkPermission reports whether the permission is granted now. applyPermission
 * only starts a settings screen and returns at once, so the caller has to call checkPermission
 * again after the user comes back.
 */
package com.seldarex.emm.baseui.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗（显示在其他应用上层）权限的检查与申请。全局弹窗只有在有此权限时才使用悬浮窗类型。
 */
public final class FloatWindowManager {

    /**
     * volatile so that the double-checked lock in getInstance hands a fully built instance to
     * other threads.
     */
    private static volatile FloatWindowManager instance;

    private FloatWindowManager() {
    }

    /**
     * The unlocked read avoids taking the lock once the instance exists. The re-check inside the
     * lock stops two threads from creating separate instances.
     */
    public static FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }
        return instance;
    }

    /**
     * 6.0 起需要用户在设置中授权；更早的系统安装时即授予。
     */
    public boolean checkPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * 打开本应用的悬浮窗授权页；没有该页面时打开应用详情页。
     */
    public void applyPermission(Activity activity) {
        // The package: URI scopes both settings screens to this app instead of listing every app.
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
        }
    }
}
