package com.jrummyapps.android.widget.fab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The material floating action button, also usable as an action of a {@link FloatingActionsMenu}.
 */
public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

  public FloatingActionButton(Context context) {
    super(context);
  }

  public FloatingActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
