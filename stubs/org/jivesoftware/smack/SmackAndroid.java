// Stand-in for the asmack / Smack 4.0 Android initialiser SmackAndroid: hands on to Smack 4's own initialisation.
package org.jivesoftware.smack;

import android.content.Context;

/**
 * Smack 4.1+ initialises itself (providers, SASL mechanisms) when SmackConfiguration is first
 * used; init forces that at application start, once, as the Android initialiser did.
 */
public final class SmackAndroid {

    private static SmackAndroid instance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            SmackConfiguration.getVersion();
            instance = new SmackAndroid();
        }
        return instance;
    }
}
