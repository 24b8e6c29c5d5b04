/*
 * Converts dp to pixels and reads the default display size, using the app-wide context from
 * AppContext.
 */
package com.jrummyapps.android.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.jrummyapps.android.app.AppContext;

public class DisplayUtils {

  public static int dpToPx(float dp) {
    DisplayMetrics displayMetrics = AppContext.getContext().getResources().getDisplayMetrics();
    // Multiplies by the display density and rounds, so 16 dp at a density of 2.625 gives 42
    // pixels.
    return Math.round(dp * displayMetrics.density);
  }

  public static Point getScreenSize() {
    WindowManager windowManager = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
    Point size = new Point();
    windowManager.getDefaultDisplay().getSize(size);
    return size;
  }

  /**
   * Each call queries the display again, so the width and height always reflect the current size.
   */
  public static int getScreenHeight() {
    return getScreenSize().y;
  }

  public static int getScreenWidth() {
    return getScreenSize().x;
  }
}
