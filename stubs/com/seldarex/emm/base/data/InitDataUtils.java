// Stand-in for the EMM SDK's licence server (file-reader licence): it always refuses.
package com.seldarex.emm.base.data;

import android.content.Context;

import com.seldarex.emm.log.DebugLogger;

public class InitDataUtils {

    /**
     * There is no licence server here, so no licence is ever granted.
     */
    public static boolean getLicenseMCM(Context context) {
        DebugLogger.log(4, "InitDataUtils", "no licence server: licence refused");
        return false;
    }
}
