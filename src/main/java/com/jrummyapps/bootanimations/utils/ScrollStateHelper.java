package com.jrummyapps.bootanimations.utils;

import android.os.Build;
import android.widget.AbsListView;

import com.jrummyapps.android.util.Reflection;

/**
 * An helper utility class for getting the scrollstate from a {@link android.widget.AbsListView}
 */
public class ScrollStateHelper {

  /**
   * Get the scroll state from an {@link android.widget.AbsListView}
   *
   * @param listView The {@link android.widget.AbsListView} to get the state from
   * @return The scroll state of the the {@link android.widget.AbsListView}
   */
  public static int getFastScrollState(AbsListView listView) {
    try {
      final Object fastScroller;
      // The fast-scroller field was renamed in API 21, so the name depends on the platform level.
      if (Build.VERSION.SDK_INT >= 21) {
        fastScroller = Reflection.getFieldValue(listView, "mFastScroll");
      } else {
        fastScroller = Reflection.getFieldValue(listView, "mFastScroller");
      }
      return (Integer) Reflection.getFieldValue(fastScroller, "mState");
    } catch (Exception ignored) {
    }
    // Any reflection failure, such as a missing field or no fast scroller, returns 3.
    return 3;
  }

}
