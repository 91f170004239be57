// Stand-in for the EMM SDK's sandbox entry: device id, file container, shared-preference files, sign-in state.
package com.seldarex.emm.sandbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.seldarex.emm.sandbox.container.FileContainer;
import com.seldarex.emm.sandbox.container.SharedPreFile;

import java.io.File;
import java.util.UUID;

public class EMMInternalUtil {

    /**
     * The SharedPreferences file in which these stand-ins keep their own state.
     */
    public static final String SDK_PREFS = "emm_sdk";
    /**
     * True once an EMM sign-in (user name, password and SMS code) has passed.
     */
    public static final String KEY_LOGIN_EMM = "login_emm";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String SANDBOX_DIR = "emm_sandbox";

    /**
     * The device's ANDROID_ID, or an id made once and kept when the device gives none.
     */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * The container rooted at files/emm_sandbox of the app.
     */
    public static FileContainer getFileContainer(Context context) {
        return new FileContainer(new File(context.getApplicationContext().getFilesDir(), SANDBOX_DIR));
    }

    public static SharedPreFile getShareFileContainer(Context context, String name) {
        return new SharedPreFile(context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static boolean isLoginEMM(Context context) {
        return context.getApplicationContext().getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_LOGIN_EMM, false);
    }
}
