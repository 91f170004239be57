/*
 * Holds the result of checking several permissions at once as two lists: one response for each
 * granted permission and one for each denied permission. The lists are stored as passed in, not
 * copied, so a caller that changes them later also changes the report.
 */
package com.seldarex.emm.baseui.permissions.dexter;

import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionDeniedResponse;
import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionGrantedResponse;

import java.util.List;

/**
 * Outcome of a multiple-permission check: the granted and the denied responses.
 */
public final class MultiplePermissionsReport {
  private final List<PermissionGrantedResponse> grantedPermissionResponses;
  private final List<PermissionDeniedResponse> deniedPermissionResponses;

  public MultiplePermissionsReport(List<PermissionGrantedResponse> granted, List<PermissionDeniedResponse> denied) {
    this.grantedPermissionResponses = granted;
    this.deniedPermissionResponses = denied;
  }

  public List<PermissionGrantedResponse> getGrantedPermissionResponses() {
    return grantedPermissionResponses;
  }

  public List<PermissionDeniedResponse> getDeniedPermissionResponses() {
    return deniedPermissionResponses;
  }

  /**
   * True when no permission of the check was denied.
   */
  public boolean areAllPermissionsGranted() {
    // Only the denied list is consulted. A check with both lists empty also counts as all granted.
    return deniedPermissionResponses.isEmpty();
  }
}
