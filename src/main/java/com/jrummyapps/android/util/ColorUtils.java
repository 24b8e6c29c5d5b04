package com.jrummyapps.android.util;

import android.graphics.Color;

/**
 * Provides utility methods for dealing with colors.
 */
public class ColorUtils extends Color {

  /**
   * @param percentage  the "percent" value
   * @param starting    starting color
   * @param ending      ending color
   * @return a color that is the blend of 2 colors
   */
  public static int blendColors(float percentage, int starting, int ending) {
    // Linear blend per channel: 0 gives starting, 1 gives ending. Alpha is dropped and the result
    // is opaque; red 100 to 200 at 0.5 gives 150.
    int r = (int) Math.abs(red(ending) * percentage + red(starting) * (1 - percentage));
    int g = (int) Math.abs(green(ending) * percentage + green(starting) * (1 - percentage));
    int b = (int) Math.abs(blue(ending) * percentage + blue(starting) * (1 - percentage));
    return rgb(r, g, b);
  }

  /**
   * @param color  color in 0xAARRGGBB format
   * @param alpha  alpha value between 0 and 1
   * @return color with a specific alpha value
   */
  public static int withAlpha(int color, float alpha) {
    // RGB is kept and alpha replaced, e.g. 0xFF112233 at 0.5 gives alpha 127, so 0x7F112233.
    int baseColor = 0xFFFFFF & color;
    int a = ((int) (alpha * 255)) << 24;
    return a | baseColor;
  }

  public static boolean isDarkerThan(int color, double darknessLevel) {
    return android.support.v4.graphics.ColorUtils.calculateLuminance(color) <= darknessLevel;
  }

  /** Darkens the supplied color with the supplied factor. */
  public static int darken(int color, float factor) {
    // Alpha is kept; factor 0.8 turns red 200 into 160.
    return argb(alpha(color),
        Math.max((int) (red(color) * factor), 0),
        Math.max((int) (green(color) * factor), 0),
        Math.max((int) (blue(color) * factor), 0));
  }

}
