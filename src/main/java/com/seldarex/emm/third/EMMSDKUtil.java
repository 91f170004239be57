/*
 * Offers three static entry points. Each one first runs AppInitHelper.init on the application and
 * then hands off to an EMMToolsUtil initializer.
 */
package com.seldarex.emm.third;

import android.app.Application;

import com.seldarex.emm.load.init.AppInitHelper;

public class EMMSDKUtil {


    /**
     * Unlike the other two entry points, this one hands off to the EMMToolsUtil in the
     * thirdapp.tools package.
     */
    public static void initOpenSDK( Application context ) {
        AppInitHelper.init( context );
        com.seldarex.emm.thirdapp.tools.EMMToolsUtil.initOpenSDK( context );
    }

    public static void init(Application context,String strAppID) {
        AppInitHelper.init( context );
        com.seldarex.emm.thirdparty.EMMToolsUtil.init( context,strAppID );
    }

    public static void initTunnelSDK(Application context, String strAppID) {
        AppInitHelper.init( context );
        com.seldarex.emm.thirdparty.EMMToolsUtil.initTunnelSDK( context,strAppID );
    }



}
