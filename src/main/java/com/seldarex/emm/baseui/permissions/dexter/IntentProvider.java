/*
 * Builds an explicit Intent for a context and a target class through an instance method instead of
 * a direct constructor call.
 */
package com.seldarex.emm.baseui.permissions.dexter;

import android.content.Context;
import android.content.Intent;

class IntentProvider {
  IntentProvider() {
  }

  public Intent get(Context context, Class<?> IntentClass) {
    return new Intent(context, IntentClass);
  }
}
