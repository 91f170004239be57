// Stand-in for the EMM SDK's ROM info: the vendor system's name and version from system properties.
package com.seldarex.emm.base.util.rom;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class RomUtils {

    /**
     * Properties in which vendor systems give their version, with the name shown before it.
     */
    private static final String[][] ROM_PROPERTIES = {
            {"MIUI", "ro.miui.ui.version.name"},
            {"EMUI", "ro.build.version.emui"},
            {"ColorOS", "ro.build.version.opporom"},
            {"Funtouch", "ro.vivo.os.version"},
            {"Flyme", "ro.build.display.id"},
    };

    /**
     * E.g. "MIUI V12"; on a system with none of those properties, the build's display id.
     */
    public static String getCustomeSystemInfo() {
        for (String[] rom : ROM_PROPERTIES) {
            String value = getSystemProperty(rom[1]);
            if (!TextUtils.isEmpty(value) && (!"Flyme".equals(rom[0]) || value.toLowerCase().contains("flyme"))) {
                return rom[0] + " " + value;
            }
        }
        return Build.DISPLAY;
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable t) {
            return null;
        }
    }
}
