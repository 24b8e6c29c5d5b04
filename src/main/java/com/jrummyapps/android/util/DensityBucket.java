/*
 * Maps the screen's densityDpi to a resource bucket name, such as 480 dpi to xxhdpi, for the
 * density line in bug report details.
 */
package com.jrummyapps.android.util;

import android.util.DisplayMetrics;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.resources.Resources2;

public class DensityBucket {

  private static final Object lock = new Object();

  public static String getDensityBucket() {
    String densityBucket;
    int density = AppContext.getContext().getResources().getDisplayMetrics().densityDpi;
    // Only exact matches hit a case; 420 dpi, for example, matches none of them and takes the
    // default branch.
    switch (density) {
      case DisplayMetrics.DENSITY_LOW:
        densityBucket = "ldpi";
        break;
      case DisplayMetrics.DENSITY_MEDIUM:
        densityBucket = "mdpi";
        break;
      case DisplayMetrics.DENSITY_TV:
        densityBucket = "tvdpi";
        break;
      case DisplayMetrics.DENSITY_HIGH:
        densityBucket = "hdpi";
        break;
      case DisplayMetrics.DENSITY_XHIGH:
        densityBucket = "xhdpi";
        break;
      case DisplayMetrics.DENSITY_XXHIGH:
        densityBucket = "xxhdpi";
        break;
      case DisplayMetrics.DENSITY_XXXHIGH:
        densityBucket = "xxxhdpi";
        break;
      default:
        // Densities without a named bucket use the application defined string
        densityBucket = AppContext.getContext().getResources().getString(Resources2.StringIds.density_bucket);
        break;
    }
    return densityBucket;
  }
}
