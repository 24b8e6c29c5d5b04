/*
 * Builds slide and fade animators for showing or hiding a view, with each constant supplying its
 * own animator from create. A caller picks a constant, calls builder, sets the duration and the
 * show or hide flags, and then calls playOn. playOn creates the animator, attaches a listener that
 * applies those flags at start and end, and starts it. The slide distance is the view's height
 * plus its bottom margin, read from the layout at the moment playOn runs.
 */
package com.jrummyapps.android.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Animations that bring a view in or take it out, played through a {@link Builder}.
 */
public enum ViewAnimation {

  SLIDE_IN_UP {
    @Override
    Animator create(View view) {
      // With a height of 100 and a bottom margin of 16, the view starts 116 pixels below its
      // resting place, so it rises from fully past its margin.
      float distance = view.getHeight() + bottomMargin(view);
      return ObjectAnimator.ofPropertyValuesHolder(view,
          PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, distance, 0f),
          PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
    }
  },
  SLIDE_OUT_DOWN {
    @Override
    Animator create(View view) {
      float distance = view.getHeight() + bottomMargin(view);
      return ObjectAnimator.ofPropertyValuesHolder(view,
          PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, distance),
          PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
    }
  },
  FADE_IN {
    @Override
    Animator create(View view) {
      return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
    }
  },
  FADE_OUT {
    @Override
    Animator create(View view) {
      return ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
    }
  };

  abstract Animator create(View view);

  /**
   * Returns zero when the layout params carry no margins.
   */
  static int bottomMargin(View view) {
    if (view.getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams) {
      return ((android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }
    return 0;
  }

  public Builder builder() {
    return new Builder(this);
  }

  public static final class Builder {

    private final ViewAnimation animation;
    /**
     * In milliseconds, used when duration is never called.
     */
    private long duration = 300;
    private boolean showOnStart;
    private boolean hideOnFinish;

    Builder(ViewAnimation animation) {
      this.animation = animation;
    }

    public Builder duration(long duration) {
      this.duration = duration;
      return this;
    }

    /**
     * Makes the view visible as the animation starts.
     */
    public Builder showOnStart() {
      showOnStart = true;
      return this;
    }

    /**
     * Makes the view gone when the animation ends, and puts back its translation and alpha.
     */
    public Builder hideOnFinish() {
      hideOnFinish = true;
      return this;
    }

    public Animator playOn(final View view) {
      Animator animator = animation.create(view);
      animator.setDuration(duration);
      // The listener reads the builder's flags when each callback fires, not when playOn runs.
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator a) {
          if (showOnStart) {
            view.setVisibility(View.VISIBLE);
          }
        }

        @Override
        public void onAnimationEnd(Animator a) {
          if (hideOnFinish) {
            view.setVisibility(View.GONE);
            // Translation and alpha are reset after hiding, so the view is in place and opaque if
            // it is later made visible without an animation.
            view.setTranslationY(0f);
            view.setAlpha(1f);
          }
        }
      });
      animator.start();
      return animator;
    }
  }
}
