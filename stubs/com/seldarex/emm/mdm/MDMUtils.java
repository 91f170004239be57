// Stand-in for the EMM SDK's MDM calls: device-admin state through DevicePolicyManager.
package com.seldarex.emm.mdm;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.seldarex.emm.log.DebugLogger;

import java.util.List;

public class MDMUtils {

    public static boolean isDeviceManagerActivated(Context context) {
        ComponentName admin = findAdminReceiver(context);
        if (admin == null) {
            return false;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(admin);
    }

    /**
     * Opens the system screen that asks the user to activate the app's device admin.
     */
    public static void activateDeviceManager(Context context) {
        ComponentName admin = findAdminReceiver(context);
        if (admin == null) {
            DebugLogger.log(5, "MDMUtils", "the app declares no device admin receiver");
            return;
        }
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The app's own receiver of the device-admin broadcast, as its manifest declares it.
     */
    private static ComponentName findAdminReceiver(Context context) {
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            return null;
        }
        return new ComponentName(receivers.get(0).activityInfo.packageName, receivers.get(0).activityInfo.name);
    }
}
