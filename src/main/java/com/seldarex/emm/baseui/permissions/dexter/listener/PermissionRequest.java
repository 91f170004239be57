package com.seldarex.emm.baseui.permissions.dexter.listener;

/**
 * One permission being asked for, by its manifest name.
 */
public final class PermissionRequest {
  private final String name;

  public PermissionRequest(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
