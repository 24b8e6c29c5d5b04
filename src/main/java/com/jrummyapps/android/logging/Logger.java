/*
 * A static event hub: events built with EventBuilder or passed to logEvent go through mainLogger,
 * which forwards each one to every registered LogSink. Sinks are kept in a set, and the dispatch
 * loop reads a copied array. addLogSink rebuilds that array under a lock, so logging itself needs
 * no lock. Sinks can be added but not removed.
 */
package com.jrummyapps.android.logging;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class Logger {
  /**
   * The starting value of activeLoggers, so logging before any sink is added loops zero times.
   */
  private static final LogSink[] emptyLoggers = new LogSink[0];
  private static final Set<LogSink> loggers = new HashSet<LogSink>();
  /**
   * A snapshot of the set. It is replaced whole on each add and never changed in place. Volatile
   * makes the new array visible to threads that log without the lock.
   */
  static volatile LogSink[] activeLoggers = emptyLoggers;

  private static final LogSink mainLogger = new LogSink() {
    @Override
    public void log(String eventName, Bundle params) {
      for (LogSink logger : activeLoggers) {
        logger.log(eventName, params);
      }
    }
  };

  /**
   * Create a new instance of {@link EventBuilder} for the given {@code eventName}
   */
  public static EventBuilder newEvent(String eventName) {
    return new EventBuilder(eventName);
  }

  /**
   * Adds a new log sink
   */
  public static void addLogSink(LogSink logger) {
    if (logger == null) {
      throw new NullPointerException("logger == null");
    }
    // Adding mainLogger would make it call itself for every event without end.
    if (logger == mainLogger) {
      throw new IllegalArgumentException("Cannot add the main logger.");
    }
    synchronized (loggers) {
      // A sink that is already present is not added twice, but the array is still rebuilt.
      // Dispatch order follows HashSet iteration, not the order sinks were added.
      loggers.add(logger);
      activeLoggers = loggers.toArray(new LogSink[loggers.size()]);
    }
  }

  /**
   * Logs the given {@code eventName} and sends it to the registered loggers
   */
  public static void logEvent(String eventName, Bundle params) {
    mainLogger.log(eventName, params);
  }

  /**
   * Logs the given {@code eventName}
   */
  public static void logEventNoParams(String eventName) {
    mainLogger.log(eventName, null);
  }

  public static class EventBuilder {

    private final String eventName;
    /**
     * Putting the same key again overwrites the earlier value.
     */
    private final Bundle params = new Bundle();

    EventBuilder(String eventName) {
      this.eventName = eventName;
    }

    public EventBuilder putInt(String key, int value) {
      params.putInt(key, value);
      return this;
    }

    public EventBuilder putString(String key, String value) {
      params.putString(key, value);
      return this;
    }

    /**
     * Passes this builder's own Bundle to the sinks. Calling send again sends the same Bundle,
     * including any values put since.
     */
    public void send() {
      logEvent(eventName, params);
    }
  }

  public interface LogSink {
    void log(String eventName, Bundle params);
  }
}
