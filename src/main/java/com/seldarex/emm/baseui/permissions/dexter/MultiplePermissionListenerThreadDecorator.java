/*
 * Wraps a MultiplePermissionsListener so that each callback is handed to a Thread's execute and
 * not called directly. The wrapped listener therefore runs wherever that Thread implementation
 * runs its runnables. Arguments are captured as finals for the runnables, and the decorator keeps
 * no other state of its own.
 */
package com.seldarex.emm.baseui.permissions.dexter;

import com.seldarex.emm.baseui.permissions.dexter.listener.PermissionRequest;
import com.seldarex.emm.baseui.permissions.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

final class MultiplePermissionListenerThreadDecorator implements MultiplePermissionsListener {
  private final MultiplePermissionsListener listener;
  private final Thread thread;

  MultiplePermissionListenerThreadDecorator(MultiplePermissionsListener listener, Thread thread) {
    this.thread = thread;
    this.listener = listener;
  }

  public void onPermissionsChecked(final MultiplePermissionsReport report) {
    this.thread.execute(new Runnable() {
      public void run() {
        MultiplePermissionListenerThreadDecorator.this.listener.onPermissionsChecked(report);
      }
    });
  }

  public void onPermissionRationaleShouldBeShown(final List<PermissionRequest> permissions, final PermissionToken token) {
    this.thread.execute(new Runnable() {
      public void run() {
        MultiplePermissionListenerThreadDecorator.this.listener.onPermissionRationaleShouldBeShown(permissions, token);
      }
    });
  }
}
