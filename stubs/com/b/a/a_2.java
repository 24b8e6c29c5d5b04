/*
 * Stand-in for the crash reporter (not served; called in the app under its shortened name com.b.a.a_2). It keeps the
 * keys set for the next report and writes every reported throwable, with those keys, to the Android log under the tag
 * "CrashReporter". No server.
 */
package com.b.a;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {

  public static final String TAG = "CrashReporter";

  private static final Map<String, String> KEYS = new LinkedHashMap<>();

  /**
   * Sets a key sent along with the following reports.
   */
  public static void a(String key, String value) {
    synchronized (KEYS) {
      KEYS.put(key, value);
    }
  }

  /**
   * Sets a key sent along with the following reports.
   */
  public static void a(String key, int value) {
    a(key, String.valueOf(value));
  }

  /**
   * Reports a throwable.
   */
  public static void a(Throwable t) {
    String keys;
    synchronized (KEYS) {
      keys = KEYS.toString();
    }
    Log.e(TAG, "Report " + keys + ": " + t, t);
  }
}
