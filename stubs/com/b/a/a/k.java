/*
 * Stand-in for the answers custom event (not served; called in the app under its shortened name com.b.a.a.k): an
 * event name with string attributes.
 */
package com.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class k {

  private final String name;
  private final Map<String, String> attributes = new LinkedHashMap<>();

  public k(String name) {
    this.name = name;
  }

  /**
   * Adds an attribute.
   */
  public k a(String key, String value) {
    attributes.put(key, value);
    return this;
  }

  @Override
  public String toString() {
    return name + " " + attributes;
  }
}
