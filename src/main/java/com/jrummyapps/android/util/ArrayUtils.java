/*
 * Null-safe array helpers; contains matches by identity first, so null finds a null element, then
 * by equals.
 */
package com.jrummyapps.android.util;

public class ArrayUtils {

  public static <T> boolean isEmpty(T[] array) {
    return array == null || array.length == 0;
  }

  public static <T> boolean contains(T[] array, T t) {
    if (!isEmpty(array)) {
      for (T e : array) {
        if (e == t || (t != null && t.equals(e))) {
          return true;
        }
      }
    }
    return false;
  }

}
