/*
 * Handle given with a rationale callback for cancelling or continuing the pending permission
 * request.
 */
package com.seldarex.emm.baseui.permissions.dexter;

public interface PermissionToken {
  void cancelPermissionRequest();

  void continuePermissionRequest();
}
