/*
 * Stand-in for the answers event tracker (not served; called in the app under its shortened name com.b.a.a.a_2).
 * It writes each custom event with its attributes to the Android log under the tag "Answers". No server.
 */
package com.b.a.a;

import android.util.Log;

public class a_2 {

  public static final String TAG = "Answers";

  private static final a_2 INSTANCE = new a_2();

  /**
   * Returns the event tracker.
   */
  public static a_2 c() {
    return INSTANCE;
  }

  /**
   * Logs a custom event.
   */
  public void a(k event) {
    Log.i(TAG, event.toString());
  }
}
