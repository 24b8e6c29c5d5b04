/*
 * Stand-in for the crash reporting kit starter (the not-served crash reporting service's entry point, called in the
 * app under its shortened name a.a.a.a.c_2). It starts the kits handed to it; nothing is sent to any server.
 */
package a.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c_2 {

  private static volatile c_2 instance;

  private final List<Object> kits;

  private c_2(List<Object> kits) {
    this.kits = kits;
  }

  /**
   * Starts the given kits for the application. Later calls keep the first instance.
   */
  public static c_2 a(Context context, Object... kits) {
    if (instance == null) {
      synchronized (c_2.class) {
        if (instance == null) {
          List<Object> list = new ArrayList<>();
          Collections.addAll(list, kits);
          instance = new c_2(Collections.unmodifiableList(list));
          for (Object kit : instance.kits) {
            Log.i("CrashReporting", "Started kit " + kit.getClass().getName() + " for " + context.getPackageName());
          }
        }
      }
    }
    return instance;
  }

  /**
   * Whether the kits have been started.
   */
  public static boolean j() {
    return instance != null;
  }
}
