/*
 * Wraps PackageManager calls on the app's own components and on other installed packages.
 */
package com.jrummyapps.android.util;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.jrummyapps.android.app.AppContext;

public class PackageHelper {

  /**
   * Sets the component explicitly enabled or disabled, never back to its default state;
   * DONT_KILL_APP keeps the running process alive.
   */
  public static void setComponentEnabled(Class<?> aClass, boolean enabled) {
    AppContext.getContext().getPackageManager().setComponentEnabledSetting(
        new ComponentName(AppContext.getContext(), aClass),
        enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    );
  }

  public static boolean isPackageInstalled(String pkgName) {
    try {
      return AppContext.getContext().getPackageManager().getPackageInfo(pkgName, 0) != null;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

}
