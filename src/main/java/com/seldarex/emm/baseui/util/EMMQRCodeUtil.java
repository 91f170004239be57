/*
 * Builds and starts the QR-code scanning screen by loading its Activity class by name at runtime.
 * When the class can't be loaded, the error is logged, the Intent stays null and nothing is
 * started.
 */
package com.seldarex.emm.baseui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seldarex.emm.log.DebugLogger;

public class EMMQRCodeUtil {

    /**
     * 启动扫描二维码Activity
     */
    public static void startQRCodeActivity(Context context) {
        try {
            Intent qrcodeIntent = getQRCodeIntent(context);
            if (qrcodeIntent != null) {
                context.startActivity(qrcodeIntent);
            }
        } catch (Exception e) {
            DebugLogger.log(Log.INFO, EMMQRCodeUtil.class.getSimpleName(), e);
        }
    }

    /**
     * 获取扫描二维码的Intent
     */
    public static Intent getQRCodeIntent(Context context) {
        String qrActivityName = "com.seldarex.emm.setting.EMMQRCodeZxingActivity";
        Intent intent = null;
        try {
            Class<?> clazz = Class.forName(qrActivityName);
            intent = new Intent(context, clazz);
            // Starting an Activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK, so
            // the flag is set only in that case.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } catch (Exception e) {
            DebugLogger.log(Log.INFO, EMMQRCodeUtil.class.getSimpleName(), e);
        }
        return intent;
    }
}
