package com.seldarex.emm.baseui.permissions.dexter.listener;

/**
 * Passed to PermissionListener.onPermissionDenied. permanentlyDenied is true when the user chose
 * not to be asked again, so only the settings screen can grant it.
 */
public final class PermissionDeniedResponse {
  private final PermissionRequest requestedPermission;
  private final boolean permanentlyDenied;

  public PermissionDeniedResponse(PermissionRequest requestedPermission, boolean permanentlyDenied) {
    this.requestedPermission = requestedPermission;
    this.permanentlyDenied = permanentlyDenied;
  }

  public String getPermissionName() {
    return requestedPermission.getName();
  }

  public boolean isPermanentlyDenied() {
    return permanentlyDenied;
  }
}
