/*
 * Stand-in for Crashlytics, the crash reporter (not served). It keeps the keys set for the next report and writes every
 * reported throwable, with those keys, to the Android log under the tag "CrashReporter". No server.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {

  public static final String TAG = "CrashReporter";

  private static final Map<String, String> KEYS = new LinkedHashMap<>();

  /**
   * Sets a key sent along with the following reports.
   */
  public static void setString(String key, String value) {
    synchronized (KEYS) {
      KEYS.put(key, value);
    }
  }

  /**
   * Sets a key sent along with the following reports.
   */
  public static void setInt(String key, int value) {
    setString(key, String.valueOf(value));
  }

  /**
   * Reports a throwable.
   */
  public static void logException(Throwable t) {
    String keys;
    synchronized (KEYS) {
      keys = KEYS.toString();
    }
    Log.e(TAG, "Report " + keys + ": " + t, t);
  }
}
