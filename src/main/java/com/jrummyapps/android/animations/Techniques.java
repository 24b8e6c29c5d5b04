package com.jrummyapps.android.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Attention-seeking animations played on a view in place.
 */
public enum Techniques {

  /**
   * Shakes the view from side to side, for example a field that must not be empty.
   */
  SHAKE {
    @Override
    Animator create(View view) {
      return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
    }
  };

  abstract Animator create(View view);

  public Animator playOn(View view) {
    Animator animator = create(view);
    animator.setDuration(1000);
    animator.start();
    return animator;
  }
}
