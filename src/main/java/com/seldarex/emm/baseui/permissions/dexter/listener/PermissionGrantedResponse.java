/*
 * Wraps the request for one permission the user granted and exposes only its name.
 */
package com.seldarex.emm.baseui.permissions.dexter.listener;

/**
 * Passed to PermissionListener.onPermissionGranted.
 */
public final class PermissionGrantedResponse {
  private final PermissionRequest requestedPermission;

  public PermissionGrantedResponse(PermissionRequest requestedPermission) {
    this.requestedPermission = requestedPermission;
  }

  /**
   * Delegates to the request, so a null request fails here rather than in the constructor.
   */
  public String getPermissionName() {
    return requestedPermission.getName();
  }
}
