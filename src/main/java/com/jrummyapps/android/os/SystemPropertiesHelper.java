package com.jrummyapps.android.os;

import java.lang.reflect.Method;

public class SystemPropertiesHelper {

  // Hold a reference to the android.os.SystemProperties class
  // This is used to query system properties that are otherwise
  // hidden from developers
  private static final Class systemPropertiesClass = loadSystemPropertiesClass();

  // Reads an int system property, or returns def if it can't be read
  public static int getInt(final String name, int def) {
    int val = def;
    try {
      // The method is looked up on every call. If the class failed to load, the resulting
      // exception is caught and def is returned.
      Method mGetInt = systemPropertiesClass.getMethod("getInt", String.class, int.class);
      // Static method, so the receiver is null.
      val = (Integer) mGetInt.invoke(null, name, def);
    } catch (Exception ignored) {
    }
    return val;
  }

  private static Class loadSystemPropertiesClass() {
    Class clazz = null;
    try {
      clazz = Class.forName("android.os.SystemProperties");
    } catch (ClassNotFoundException ignored) {
    }
    return clazz;
  }

}
