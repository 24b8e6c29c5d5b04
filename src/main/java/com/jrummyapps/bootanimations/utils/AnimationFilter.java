package com.jrummyapps.bootanimations.utils;

import com.jrummyapps.android.util.ArrayUtils;
import com.jrummyapps.bootanimations.models.BootAnimation;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The list tabs' shared filter: the chosen categories (null for all) and size "W x H" (null for
 * any), set by FilterDialog.
 */
public class AnimationFilter {

  private static final AnimationFilter INSTANCE = new AnimationFilter();

  public static AnimationFilter getInstance() {
    return INSTANCE;
  }

  public String[] categories;
  public String size;

  public int getWidth() {
    return size == null ? 0 : Integer.parseInt(size.split(" x ")[0].trim());
  }

  public int getHeight() {
    return size == null ? 0 : Integer.parseInt(size.split(" x ")[1].trim());
  }

  public void reset() {
    categories = null;
    size = null;
  }

  /**
   * Removes the animations the filter does not let through.
   */
  public void apply(ArrayList<BootAnimation> animations) {
    int width = getWidth();
    int height = getHeight();
    for (Iterator<BootAnimation> iter = animations.iterator(); iter.hasNext(); ) {
      BootAnimation animation = iter.next();
      if (categories != null && !ArrayUtils.contains(categories, animation.category)) {
        iter.remove();
      } else if (size != null && (animation.width != width || animation.height != height)) {
        iter.remove();
      }
    }
  }
}
