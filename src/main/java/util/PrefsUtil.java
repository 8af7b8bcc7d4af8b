/*
 * Reads and writes single values in one private SharedPreferences file, which is looked up again
 * from the given Context on every call.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("unisec", Context.MODE_PRIVATE);
  }

  public static long getLong(Context context, String key) {
    // A missing key reads as 0, so an unset value looks the same as a stored zero.
    return prefs(context).getLong(key, 0);
  }

  public static String getString(Context context, String key) {
    return prefs(context).getString(key, null);
  }

  public static void putBoolean(Context context, String key, boolean value) {
    // apply() writes in the background, so the value may not be on disk yet when this returns.
    prefs(context).edit().putBoolean(key, value).apply();
  }

  public static void putLong(Context context, String key, long value) {
    prefs(context).edit().putLong(key, value).apply();
  }

  public static void putString(Context context, String key, String value) {
    prefs(context).edit().putString(key, value).apply();
  }
}
