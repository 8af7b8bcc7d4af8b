/*
 * Writes to Android's log under one fixed tag: info lines are printf-formatted, warnings go
 * unchanged.
 */
package util;

import android.util.Log;

public class Logger {
  private static final String TAG = "Unisec";

  public static void info(String format, Object... args) {
    Log.i(TAG, String.format(format, args));
  }

  public static void warn(String msg) {
    Log.w(TAG, msg);
  }
}
