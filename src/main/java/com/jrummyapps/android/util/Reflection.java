/*
 * Looks up fields and methods by name, walking from a class up through its superclasses. Found
 * members are made accessible and stored in a 100-entry LRU cache keyed by class name, member name
 * and parameter types. A Class object passed as the instance is searched directly, which allows
 * static lookups. Lookups that find nothing are not cached, so a repeated miss walks the hierarchy
 * again. The invoke helpers print exceptions and return null rather than throw.
 */
package com.jrummyapps.android.util;

import android.util.LruCache;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflection {

  /** Cache so that we don't have to reflect for the same member twice */
  private static final LruCache<String, AccessibleObject> memberCache = new LruCache<>(100);

  /**
   * Returns null when the field is missing or the read fails. The unchecked cast means a wrong T
   * only fails at the caller's assignment.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getFieldValue(Object instance, String fieldName) {
    Field field = findField(instance, fieldName);

    if (field != null) {
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      try {
        return (T) field.get(instance);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  /**
   * Any failure, including an exception thrown by the target method, is printed and becomes null,
   * so it cannot be told apart from a method that returns null.
   */
  @SuppressWarnings("unchecked")
  public static <T> T invokeMethodWithTypes(Object instance, String methodName,
      Class[] parameterTypes, Object... args) {
    try {
      Method method = findMethod(instance, methodName, parameterTypes);
      if (method != null) {
        return (T) method.invoke(instance, args);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Parameter types are taken from the arguments' runtime classes, and getDeclaredMethod needs an
   * exact match. So invokeMethod(obj, "setX", 5) looks for setX(Integer) and not setX(int).
   */
  public static <T> T invokeMethod(Object instance, String methodName, Object... args) {
    Class[] parameterTypes = new Class[args == null ? 0 : args.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      parameterTypes[i] = args[i] != null ? args[i].getClass() : null;
    }
    return Reflection.<T>invokeMethodWithTypes(instance, methodName, parameterTypes, args);
  }

  /**
   * The Class object is passed as the instance, so findMethod searches that class. Returns null if
   * the class cannot be loaded.
   */
  public static <T> T invokeStaticMethod(String className, String methodName, Object... args) {
    Object result = null;
    try {
      Class<?> clazz = Class.forName(className);
      result = invokeMethod(clazz, methodName, args);
    } catch (ClassNotFoundException ignored) {
    }
    //noinspection unchecked
    return (T) result;
  }

  @SuppressWarnings("unchecked")
  private static <T extends AccessibleObject> T getCachedMember(String cacheKey) {
    T result;
    // Reads take the same lock as cacheMember's writes.
    synchronized (memberCache) {
      result = (T) memberCache.get(cacheKey);
    }
    return result;
  }

  public static Method findMethod(Object instance, String methodName, Class<?>... arguments) {
    if (instance == null) {
      return null;
    }

    Class<?> clazz = instance instanceof Class ? (Class<?>) instance : instance.getClass();
    String cacheKey = buildCacheKey(instance, methodName, arguments);

    Method foundMethod = getCachedMember(cacheKey);

    if (foundMethod == null) {
      // getDeclaredMethod sees members of every visibility but not inherited ones, which is why
      // the loop climbs to each superclass in turn.
      while (clazz != null) {
        try {
          foundMethod = clazz.getDeclaredMethod(methodName, arguments);
          if (foundMethod != null) {
            if (!foundMethod.isAccessible()) {
              foundMethod.setAccessible(true);
            }
            break;
          }
        } catch (NoSuchMethodException ignored) {
        }
        clazz = clazz.getSuperclass();
      }

      // Only found members are stored, since cacheMember ignores null.
      cacheMember(cacheKey, foundMethod);
    }

    return foundMethod;
  }

  private static void cacheMember(String cacheKey, AccessibleObject member) {
    if (member != null) {
      synchronized (memberCache) {
        memberCache.put(cacheKey, member);
      }
    }
  }

  /**
   * Builds a key such as "java.lang.String#substring(int, int)". Field lookups pass null args, so
   * the key has no parentheses and stays distinct from a no-argument method's "Foo#bar()".
   */
  private static String buildCacheKey(Object source, String name, Class<?>... args) {
    Class<?> clazz = source instanceof Class ? (Class<?>) source : source.getClass();
    StringBuilder builder = new StringBuilder(clazz.getName()).append('#').append(name);
    if (args != null) {
      builder.append('(');
      int length = args.length;
      for (int i = 0; i < length; i++) {
        builder.append(args[i].getName());
        if (i < length - 1) {
          builder.append(", ");
        }
      }
      builder.append(')');
    }
    return builder.toString();
  }

  public static Field findField(Object instance, String fieldName) {
    if (instance == null) {
      return null;
    }

    Class<?> clazz = instance instanceof Class ? (Class<?>) instance : instance.getClass();
    String cacheKey = buildCacheKey(instance, fieldName, (Class[]) null);

    Field foundField = getCachedMember(cacheKey);

    if (foundField == null) {
      // Stops at the first class that declares the field, or after the topmost superclass.
      do {
        try {
          foundField = clazz.getDeclaredField(fieldName);
          if (foundField != null && !foundField.isAccessible()) {
            foundField.setAccessible(true);
          }
        } catch (NoSuchFieldException ignored) {
        }

        if (foundField == null) {
          clazz = clazz.getSuperclass();
        }
      } while (foundField == null && clazz != null);

      cacheMember(cacheKey, foundField);
    }

    return foundField;
  }
}
