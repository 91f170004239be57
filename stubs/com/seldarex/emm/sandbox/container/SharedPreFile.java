// Stand-in for the EMM SDK's sandbox preference file: SharedPreferences whose editor writes at once.
package com.seldarex.emm.sandbox.container;

import android.content.SharedPreferences;

public class SharedPreFile {

    private final SharedPreferences prefs;

    public SharedPreFile(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * Each put is written at once and tells whether the write succeeded.
     */
    public class Editor {

        public boolean putBoolean(String key, boolean value) {
            return prefs.edit().putBoolean(key, value).commit();
        }

        public boolean putLong(String key, long value) {
            return prefs.edit().putLong(key, value).commit();
        }

        public boolean putString(String key, String value) {
            return prefs.edit().putString(key, value).commit();
        }
    }
}
