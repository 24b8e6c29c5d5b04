package com.jrummyapps.android.os;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class LibcoreOs {

  /**
   * Resolved once at class load. It is null when libcore.io.Libcore or its os field can't be
   * reached, and then every call ends in null.
   */
  private static final Object os = loadLibcoreOs();

  private static Object loadLibcoreOs() {
    Object osObj;

    try {
      Class<?> libcoreClass = Class.forName("libcore.io.Libcore");
      Field osField = libcoreClass.getDeclaredField("os");
      if (!osField.isAccessible()) {
        osField.setAccessible(true);
      }
      // Null receiver because os is read as a static field.
      osObj = osField.get(null);
    } catch (Exception e) {
      osObj = null;
      e.printStackTrace();
    }

    return osObj;
  }

  /**
   * Invoke the real lstat method. Returns null instead of throwing when the call fails.
   *
   * @param path The path of the file you want to call lstat on.
   * @return The information, or {@code null}
   */
  public static Object callLstat(String path) {
    return invokeOs(getOsMethod("lstat", String.class), path);
  }

  /**
   * Get a method on the os object, or null on error.
   *
   * @param methodName The method name.
   * @return The method handle.
   */
  private static Method getOsMethod(String methodName, Class<?>... types) {
    try {
      // Public methods only. A null os throws here, which is caught and returns null.
      return os.getClass().getMethod(methodName, types);
    } catch (Exception ignored) {
    }

    return null;
  }

  /**
   * Invoke a method on os, or null.
   *
   * @param method The method to call.
   * @param args   The arguments.
   * @return The result
   */
  private static Object invokeOs(Method method, Object... args) {
    try {
      // A null method, or an error raised by the call itself, is caught, so the caller gets null.
      return method.invoke(os, args);
    } catch (Exception ignored) {
    }

    return null;
  }
}
