package com.jrummyapps.android.widget.cpb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An endless spinning circle shown while something loads.
 */
public class CircularProgressBar extends ProgressBar {

  public CircularProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs, android.R.attr.progressBarStyle);
    setIndeterminate(true);
  }
}
