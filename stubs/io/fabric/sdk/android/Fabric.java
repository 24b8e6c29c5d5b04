/*
 * Stand-in for Fabric, the crash reporting kit starter (not served). It starts the kits handed to it; nothing is sent
 * to any server.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

  private static volatile Fabric instance;

  private final List<Object> kits;

  private Fabric(List<Object> kits) {
    this.kits = kits;
  }

  /**
   * Starts the given kits for the application. Later calls keep the first instance.
   */
  public static Fabric with(Context context, Object... kits) {
    if (instance == null) {
      synchronized (Fabric.class) {
        if (instance == null) {
          List<Object> list = new ArrayList<>();
          Collections.addAll(list, kits);
          instance = new Fabric(Collections.unmodifiableList(list));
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
  public static boolean isInitialized() {
    return instance != null;
  }
}
