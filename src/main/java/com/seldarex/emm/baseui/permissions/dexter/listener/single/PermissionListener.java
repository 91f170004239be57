/*
 * Callback contract for the result of a single permission request, with one method for a grant,
 * one for a denial, and one for when a rationale should be shown.
 */
package com.seldarex.emm.baseui.permissions.dexter.listener.single;

import com.seldarex.emm.baseui.permissions.dexter.PermissionToken;
import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionDeniedResponse;
import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionGrantedResponse;
import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionRequest;

public interface PermissionListener {
    void onPermissionGranted(PermissionGrantedResponse response);

    void onPermissionDenied(PermissionDeniedResponse response);

    /**
     * The PermissionToken is passed together with the request, so the implementer has it while the
     * rationale is on screen.
     */
    void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token);
}
