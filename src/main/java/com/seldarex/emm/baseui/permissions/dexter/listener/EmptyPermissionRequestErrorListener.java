/*
 * Error listener whose onError ignores every DexterError, for places where a listener is required
 * but needs no handling.
 */
package com.seldarex.emm.baseui.permissions.dexter.listener;

public class EmptyPermissionRequestErrorListener implements PermissionRequestErrorListener {
  public EmptyPermissionRequestErrorListener() {
  }

  public void onError(DexterError error) {
  }
}
