/*
 * The kinds of error passed to PermissionRequestErrorListener.onError.
 */
package com.seldarex.emm.baseui.permissions.dexter.listener;

public enum DexterError {
  REQUEST_ONGOING,
  NO_PERMISSIONS_REQUESTED
}
