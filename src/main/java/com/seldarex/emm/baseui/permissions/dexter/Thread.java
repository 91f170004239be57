/*
 * Package-private abstraction through which listener callbacks are run with execute; it also
 * declares loop.
 */
package com.seldarex.emm.baseui.permissions.dexter;

interface Thread {
  void execute(Runnable runnable);

  void loop();
}
