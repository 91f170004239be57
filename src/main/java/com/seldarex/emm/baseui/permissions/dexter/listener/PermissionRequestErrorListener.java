/*
 * Single callback through which a permission request reports a DexterError;
 * DexterBuilder.withErrorListener accepts it.
 */
package com.seldarex.emm.baseui.permissions.dexter.listener;

public interface PermissionRequestErrorListener {
  void onError(DexterError error);
}
