// Stand-in for the EMM SDK's third-party entry (app registration and secure tunnel); no EMM server, no tunnel.
package com.seldarex.emm.thirdparty;

import android.app.Application;

import com.seldarex.emm.config.EMMConfig;
import com.seldarex.emm.load.init.AppInitHelper;
import com.seldarex.emm.log.DebugLogger;

public class EMMToolsUtil {

    /**
     * Registers the app under its EMM app id (kept in EMMConfig as "appid").
     */
    public static void init(Application application, String appId) {
        AppInitHelper.init(application);
        EMMConfig.saveConfig(application, "appid", appId == null ? "" : appId);
        DebugLogger.log(4, "EMMToolsUtil", "registered app id " + appId);
    }

    /**
     * Registers the app like init. There is no secure tunnel here: connections go out directly.
     */
    public static void initTunnelSDK(Application application, String appId) {
        init(application, appId);
        DebugLogger.log(4, "EMMToolsUtil", "no secure tunnel: connections go out directly");
    }
}
