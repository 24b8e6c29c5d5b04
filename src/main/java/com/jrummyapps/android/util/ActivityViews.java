/*
 * Finds the activity's content view and returns the root of its view hierarchy, cast to ViewGroup.
 */
package com.jrummyapps.android.util;

import android.app.Activity;
import android.view.ViewGroup;

public class ActivityViews {

  /**
   * Gets the root view.
   */
  public static ViewGroup getRootView(Activity activity) {
    return (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
  }
}
