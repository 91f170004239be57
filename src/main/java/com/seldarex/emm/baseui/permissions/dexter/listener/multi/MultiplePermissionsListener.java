/*
 * Callback for a request covering several permissions. onPermissionsChecked delivers the
 * MultiplePermissionsReport. onPermissionRationaleShouldBeShown hands over the requests that need
 * a rationale, together with a PermissionToken to cancel or continue.
 */
package com.seldarex.emm.baseui.permissions.dexter.listener.multi;

import com.seldarex.emm.baseui.permissions.dexter.MultiplePermissionsReport;
import com.seldarex.emm.baseui.permissions.dexter.PermissionToken;
import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionRequest;

import java.util.List;

public interface MultiplePermissionsListener {
  void onPermissionsChecked(MultiplePermissionsReport report);

  void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token);
}
