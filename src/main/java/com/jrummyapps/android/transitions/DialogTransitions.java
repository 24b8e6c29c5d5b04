/*
 * Gives a dialog-style activity a rounded clipped container and fade enter and return transitions,
 * from Lollipop on.
 */
package com.jrummyapps.android.transitions;

import android.app.Activity;
import android.graphics.Outline;
import android.os.Build;
import android.transition.Fade;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Dresses an activity shown as a dialog: its content gets rounded corners and fades in and out.
 */
public class DialogTransitions {

  public static void setup(Activity activity, View container, final float cornerRadius) {
    // Outlines and window transitions need Lollipop, and without a container there is nothing to
    // round.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || container == null) {
      return;
    }
    container.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        // The outline takes the view's current size each time it is asked, so it follows resizes.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
      }
    });
    // Without clipping, the outline would shape shadows but children would still draw square
    // corners.
    container.setClipToOutline(true);
    activity.getWindow().setEnterTransition(new Fade());
    activity.getWindow().setReturnTransition(new Fade());
  }
}
