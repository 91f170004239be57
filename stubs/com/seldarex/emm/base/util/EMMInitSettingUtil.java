// Stand-in for the EMM SDK's init settings (licence check on; device-manager check off).
package com.seldarex.emm.base.util;

public class EMMInitSettingUtil {

    private static final EMMInitSettingUtil INSTANCE = new EMMInitSettingUtil();

    private final InitSettings initSettings = new InitSettings();

    public static EMMInitSettingUtil getInstance() {
        return INSTANCE;
    }

    public InitSettings getInitSettings() {
        return initSettings;
    }

    public static class InitSettings {

        /**
         * The licence check is always on; nothing turns it off.
         */
        public boolean isOpenLicense() {
            return true;
        }

        /**
         * The app declares no device-admin receiver, so the device-manager check is off.
         */
        public boolean isOpenDeviceManagerCheck() {
            return false;
        }
    }
}
