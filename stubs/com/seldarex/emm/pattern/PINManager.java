// Stand-in for the EMM SDK's PIN store: the pattern PIN kept in the app's SharedPreferences.
package com.seldarex.emm.pattern;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldarex.emm.sandbox.EMMInternalUtil;

public class PINManager {

    private static final String KEY_PIN = "pin";

    private final SharedPreferences prefs;

    private PINManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(EMMInternalUtil.SDK_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A view of the stored PIN; every instance reads and writes the same preferences.
     */
    public static PINManager getInstance(Context context) {
        return new PINManager(context);
    }

    /**
     * The PIN set last, or "" when none is set.
     */
    public String getPIN() {
        return prefs.getString(KEY_PIN, "");
    }

    public boolean setPIN(String pin) {
        return prefs.edit().putString(KEY_PIN, pin).commit();
    }

    public boolean removePIN() {
        return prefs.edit().remove(KEY_PIN).commit();
    }
}
