// Stand-in for the EMM SDK's configuration store: string settings kept in the app's SharedPreferences.
package com.seldarex.emm.config;

import android.content.Context;

public class EMMConfig {

    private static final String PREFS = "emm_config";

    /**
     * The saved value, or "" when none is saved.
     */
    public static String getConfig(Context context, String key) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveConfig(Context context, String key, String value) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
