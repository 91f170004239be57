// Stand-in for the EMM SDK's start-up: keeps the Application and starts the activity tracker.
package com.seldarex.emm.load.init;

import android.app.Application;
import android.content.Context;

import com.seldarex.emm.base.util.EMMActivityUtil;
import com.seldarex.emm.log.DebugLogger;

public class AppInitHelper {

    private static Application application;

    /**
     * Safe to call more than once: the tracker is registered once per Application.
     */
    public static synchronized void init(Application app) {
        if (application == app) {
            return;
        }
        application = app;
        app.registerActivityLifecycleCallbacks(EMMActivityUtil.getInstance());
        DebugLogger.log(4, "AppInitHelper", "EMM SDK init " + app.getPackageName());
    }

    /**
     * The Application given to init, or null before it.
     */
    public static Context getContext() {
        return application;
    }
}
