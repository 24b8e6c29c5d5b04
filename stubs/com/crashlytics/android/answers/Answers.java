/*
 * Stand-in for Answers, the event tracker (not served).
 * It writes each custom event with its attributes to the Android log under the tag "Answers". No server.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

  public static final String TAG = "Answers";

  private static final Answers INSTANCE = new Answers();

  /**
   * Returns the event tracker.
   */
  public static Answers getInstance() {
    return INSTANCE;
  }

  /**
   * Logs a custom event.
   */
  public void logCustom(CustomEvent event) {
    Log.i(TAG, event.toString());
  }
}
