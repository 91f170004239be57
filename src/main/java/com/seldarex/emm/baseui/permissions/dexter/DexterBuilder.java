package com.seldarex.emm.baseui.permissions.dexter;

import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionRequestErrorListener;
import com.seldarex.emm.baseui.permissions.dexter.listener.multi.MultiplePermissionsListener;
import com.seldarex.emm.baseui.permissions.dexter.listener.single.PermissionListener;

import java.util.Collection;

/**
 * Step-by-step permission request builder. Permission picks one or several permissions and returns
 * a step that accepts only the matching listener type, and that step leads back to DexterBuilder.
 * There an error listener and same-thread delivery can be set before check() starts the request.
 */
public interface DexterBuilder {
    interface Permission {
        DexterBuilder.SinglePermissionListener withPermission(String permission);

        DexterBuilder.MultiPermissionListener withPermissions(String... permissions);

        DexterBuilder.MultiPermissionListener withPermissions(Collection<String> permissions);
    }

    interface MultiPermissionListener {
        DexterBuilder withListener(MultiplePermissionsListener listener);
    }

    interface SinglePermissionListener {
        DexterBuilder withListener(PermissionListener listener);
    }

    DexterBuilder withErrorListener(PermissionRequestErrorListener errorListener);

    DexterBuilder onSameThread();

    void check();
}
