/*
 * Permission helper whose methods have no effect: the rationale check returns false for any input,
 * and requests are ignored.
 */
package com.seldarex.emm.baseui.permissions.V13;

import android.app.Fragment;

/**
 * 向下兼容处理
 */

public final class V13Access {

    V13Access()
    {

    }

    public boolean shouldShowRequestPermissionRationale(Fragment fragment, String... permissions) {
        for(String permission : permissions) {
        }

        return false;
    }

    public void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
    }
}
