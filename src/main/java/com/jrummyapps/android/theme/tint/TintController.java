package com.jrummyapps.android.theme.tint;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Tints an activity's action bar, status bar and navigation bar.
 */
public class TintController {

  private final Activity activity;

  public TintController(Activity activity) {
    this.activity = activity;
  }

  /**
   * Colours the action bar.
   */
  public void setPrimaryColor(int color) {
    if (activity instanceof AppCompatActivity) {
      ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
      if (actionBar != null) {
        actionBar.setBackgroundDrawable(new ColorDrawable(color));
      }
    }
  }

  /**
   * Colours the status bar (Lollipop and later).
   */
  public void setPrimaryDarkColor(int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.getWindow().setStatusBarColor(color);
    }
  }

  /**
   * Colours the navigation bar (Lollipop and later).
   */
  public void setNavigationBarColor(int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.getWindow().setNavigationBarColor(color);
    }
  }
}
