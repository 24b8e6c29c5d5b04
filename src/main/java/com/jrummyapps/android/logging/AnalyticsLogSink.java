package com.jrummyapps.android.logging;

import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

/**
 * A {@link Logger.LogSink} which forwards events, with their parameters as string attributes, to an event tracker
 */
public class AnalyticsLogSink implements Logger.LogSink {

  /** The single instance of this {@link AnalyticsLogSink} */
  private static final AnalyticsLogSink INSTANCE = new AnalyticsLogSink();

  private AnalyticsLogSink() {
    // empty constructor for singleton
  }

  /**
   * Returns the single instance of this {@link AnalyticsLogSink}
   */
  public static AnalyticsLogSink getInstance() {
    return INSTANCE;
  }

  /**
   * Sends the given event with each parameter converted to a string
   */
  @Override
  public void log(String eventName, Bundle params) {
    // Events are dropped entirely unless Fabric.isInitialized() returns true.
    if (Fabric.isInitialized()) {
      CustomEvent event = new CustomEvent(eventName);
      // Null params, as passed by logEventNoParams, send only the event name.
      if (params != null) {
        for (String key : params.keySet()) {
          // String.valueOf turns null values into "null" and others into their toString() text.
          event.putCustomAttribute(key, String.valueOf(params.get(key)));
        }
      }
      Answers.getInstance().logCustom(event);
    }
  }
}
