package com.jrummyapps.android.util;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs to {@link Log} and to every planted {@link Tree}.
 */
public class Logger {

  private static final List<Tree> TREES = new CopyOnWriteArrayList<>();

  /**
   * Adds a tree that receives every log call from now on.
   */
  public static void plant(Tree tree) {
    if (tree == null) {
      throw new NullPointerException("tree == null");
    }
    TREES.add(tree);
  }

  public static void log(String message) {
    println(Log.DEBUG, message, null);
  }

  public static void warn(String message) {
    println(Log.WARN, message, null);
  }

  public static void warn(String message, Throwable t) {
    println(Log.WARN, message, t);
  }

  public static void error(String message, Throwable t) {
    println(Log.ERROR, message, t);
  }

  public static void error(Throwable t) {
    println(Log.ERROR, t.getMessage(), t);
  }

  public static void logException(Throwable t) {
    println(Log.ERROR, t.getMessage(), t);
  }

  public static void logError(Throwable t) {
    println(Log.ERROR, t.getMessage(), t);
  }

  public static void logWarning(String message) {
    println(Log.WARN, message, null);
  }

  private static void println(int priority, String message, Throwable t) {
    String tag = callerTag();
    String text = message == null ? "" : message;
    if (t != null) {
      text = text + '\n' + Log.getStackTraceString(t);
    }
    Log.println(priority, tag, text);
    for (Tree tree : TREES) {
      tree.log(priority, tag, message, t);
    }
  }

  /**
   * The simple name of the class that called the logger, as the tag.
   */
  private static String callerTag() {
    for (StackTraceElement element : new Throwable().getStackTrace()) {
      String className = element.getClassName();
      if (!className.equals(Logger.class.getName())) {
        String tag = className.substring(className.lastIndexOf('.') + 1);
        int inner = tag.indexOf('$');
        return inner > 0 ? tag.substring(0, inner) : tag;
      }
    }
    return "Logger";
  }

  /**
   * Receives every log call made through {@link Logger}.
   */
  public abstract static class Tree {

    protected abstract void log(int priority, String tag, String message, Throwable t);
  }
}
