/*
 * Holds transition helpers: an empty TransitionListener base so callers override only the
 * callbacks they use.
 */
package com.jrummyapps.android.transitions;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;

/**
 * Holds only static members and has no instance state.
 */
public class TransitionUtils {

  /**
   * A transition listener whose callbacks do nothing; subclasses override the ones they need.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static class TransitionListenerAdapter implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
  }
}
