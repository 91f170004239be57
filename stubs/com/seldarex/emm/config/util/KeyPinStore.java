// Stand-in for the EMM SDK's store of pinned server-key fingerprints (SharedPreferences).
package com.seldarex.emm.config.util;

import android.content.Context;
import android.content.SharedPreferences;

public class KeyPinStore {

    private final SharedPreferences prefs;

    private KeyPinStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("emm_key_pins", Context.MODE_PRIVATE);
    }

    public static KeyPinStore getInstance(Context context) {
        return new KeyPinStore(context);
    }

    /**
     * Forgets every pinned fingerprint, so the next server is trusted afresh.
     */
    public void clear() {
        prefs.edit().clear().commit();
    }
}
