/*
 * Stand-in for Answers' custom event (not served): an event name with string attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

  private final String name;
  private final Map<String, String> attributes = new LinkedHashMap<>();

  public CustomEvent(String name) {
    this.name = name;
  }

  /**
   * Adds an attribute.
   */
  public CustomEvent putCustomAttribute(String key, String value) {
    attributes.put(key, value);
    return this;
  }

  @Override
  public String toString() {
    return name + " " + attributes;
  }
}
