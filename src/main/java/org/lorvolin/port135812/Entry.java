/*
 * Hands the activity to s.g, logging any RuntimeException it throws instead of passing it to the
 * caller.
 */
package org.lorvolin.port135812;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
  public static void show(Activity activity) {
    try {
      s.g(activity);
    } catch (RuntimeException unavailable) {
      // The exception's stack trace is logged at warning level, and show then returns normally.
      Log.w("AV-PORT-135812", "Update check unavailable", unavailable);
    }
  }
}
