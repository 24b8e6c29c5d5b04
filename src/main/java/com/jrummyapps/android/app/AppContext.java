package com.jrummyapps.android.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application context, set up by {@link BaseApplication} before anything else reads it.
 */
public class AppContext {

  private static Context context;
  private static Handler handler;

  static void init(Context context) {
    AppContext.context = context;
  }

  /**
   * Returns the application context.
   */
  public static Context getContext() {
    return context;
  }

  /**
   * Returns a handler on the main looper.
   */
  public static Handler getHandler() {
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper());
    }
    return handler;
  }

  /**
   * Returns a handler on the main looper.
   */
  public static Handler getMainHandler() {
    return getHandler();
  }

  /**
   * Returns the application's label.
   */
  public static String getAppName() {
    ApplicationInfo info = context.getApplicationInfo();
    return String.valueOf(info.loadLabel(context.getPackageManager()));
  }
}
