package com.jrummyapps.android.reflect;

import android.util.LruCache;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {

  /**
   * Holds up to 100 found fields and methods, keyed by class name and member signature. Older
   * entries are evicted beyond that. Every access synchronizes on the cache itself.
   */
  private static final LruCache<String, AccessibleObject> cache = new LruCache<>(100);

  /**
   * Gets the value of a field.
   *
   * @param object    the object
   * @param fieldName the field name
   * @return the value of the field or {@code null}
   */
  @SuppressWarnings("unchecked")
  public static <T> T getFieldValue(Object object, String fieldName) {
    Field field = findField(object, fieldName);
    if (field != null) {
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      try {
        // Passing a Class as object reaches static fields, because the receiver is ignored for
        // those.
        return (T) field.get(object);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Invokes a method. Similar to {@link #invokeMethodInferred(Object, String, Object[])} except
   * the parameter types are given rather than inferred from the arguments.
   *
   * @param object         the object with the method
   * @param methodName     the method name
   * @param parameterTypes the parameter types
   * @param args           the arguments
   * @return the return value
   */
  @SuppressWarnings("unchecked")
  public static <T> T invokeMethod(Object object, String methodName, Class[] parameterTypes,
                                   Object... args) {
    try {
      Method method = findMethod(object, methodName, parameterTypes);
      if (method != null) {
        return (T) method.invoke(object, args);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Invokes a method.
   *
   * @param object     the object with the method
   * @param methodName the method name
   * @param args       the arguments
   * @return the return value
   */
  @SuppressWarnings("unchecked")
  public static <T> T invokeMethodInferred(Object object, String methodName, Object... args) {
    // With null args the type array is empty, so only a no-argument method matches.
    Class[] parameterTypes = new Class[args == null ? 0 : args.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      // Types are the runtime classes of the arguments, so boxed values give Integer rather than
      // int, and the lookup needs an exact declared match. A null element throws
      // NullPointerException.
      parameterTypes[i] = args != null ? args[i].getClass() : null;
    }
    return invokeMethod(object, methodName, parameterTypes, args);
  }

  /**
   * Obtain a cache value if it exists.
   *
   * @param key The key.
   * @param <T> The type.
   * @return the value.
   */
  private static <T extends AccessibleObject> T getCached(String key) {
    synchronized (cache) {
      return (T) cache.get(key);
    }
  }

  /**
   * Search for the named method.
   *
   * @param object         Where to search.
   * @param methodName     Name of the method.
   * @param parameterTypes All parameter types of the method.
   * @return The method, or null if there is no such method.
   */
  public static Method findMethod(Object object, String methodName, Class<?>... parameterTypes) {
    if (object == null) {
      return null;
    }

    // A Class argument is searched itself, which allows static members; otherwise the instance's
    // runtime class is searched.
    Class<?> clazz = object instanceof Class ? (Class<?>) object : object.getClass();

    String cacheKey = methodKey(object, methodName, parameterTypes);
    Method method = getCached(cacheKey);
    if (method == null) {
      // Walks up the superclass chain only, so the most-derived declaration wins and interfaces
      // are never searched.
      while (clazz != null) {
        try {
          method = clazz.getDeclaredMethod(methodName, parameterTypes);
          // Exit the loop when a method is found
          if (method != null) {
            // Ensure access
            if (!method.isAccessible()) {
              method.setAccessible(true);
            }
            break;
          }
        } catch (NoSuchMethodException ignored) {
        }
        // Prepare for next loop
        clazz = clazz.getSuperclass();
      }
      // A failed lookup caches nothing, so it repeats the full search on every call.
      cacheMember(cacheKey, method);
    }
    return method;
  }

  private static void cacheMember(String cacheKey, AccessibleObject object) {
    if (object != null) {
      synchronized (cache) {
        cache.put(cacheKey, object);
      }
    }
  }

  /**
   * Sets the value of a field.
   *
   * @param fieldName   the field name
   * @param object      the object
   * @param fieldObject the field object value
   * @return was the field set or not
   */
  public static boolean setFieldValue(String fieldName, Object object, Object fieldObject) {
    Field field = findField(object, fieldName);
    if (field != null) {
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      try {
        field.set(object, fieldObject);
        // Set was successful
        return true;
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Null args gives "java.lang.String#count" and an empty array gives "java.lang.String#count()".
   * This keeps field keys apart from no-argument method keys.
   */
  private static String methodKey(Object in, String methodName, Class<?>... args) {
    Class<?> clazz = in instanceof Class ? (Class<?>) in : in.getClass();
    StringBuilder sb = new StringBuilder(clazz.getName()).append('#').append(methodName);

    if (args != null) {
      sb.append('(');
      int count = args.length;
      for (int i = 0; i < count; i++) {
        // A null element in args throws NullPointerException here.
        sb.append(args[i].getName());
        if (i < count - 1) {
          sb.append(", ");
        }
      }
      sb.append(')');
    }

    return sb.toString();
  }

  public static Field findField(Object o, String fieldName) {
    if (o == null) {
      return null;
    }

    Class<?> clazz = o instanceof Class ? (Class<?>) o : o.getClass();

    String cacheKey = methodKey(o, fieldName, (Class<?>[]) null);
    Field field = getCached(cacheKey);
    if (field == null) {
      // The body runs at least once and stops at the first class that declares the field.
      do {
        try {
          field = clazz.getDeclaredField(fieldName);
          if (field != null && !field.isAccessible()) {
            field.setAccessible(true);
          }
        } catch (NoSuchFieldException ignored) {
          // ignore this error
        }
        // Prepare for next loop
        if (field == null) {
          clazz = clazz.getSuperclass();
        }

      } while (field == null && clazz != null);
      cacheMember(cacheKey, field);
    }
    return field;
  }

}
