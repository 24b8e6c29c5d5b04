package com.jrummyapps.android.theme.tint;

import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.widget.EdgeEffect;

import com.jrummyapps.android.reflect.ReflectionHelper;

/**
 * Colours the over-scroll glow of a ViewPager.
 */
public class ViewPagerUtils {

  /**
   * Colours one edge effect: its own colour from Lollipop on, its glow and edge drawables before.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void setEdgeEffectColor(EdgeEffect edgeEffect, int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      edgeEffect.setColor(color);
      return;
    }
    for (String name : new String[]{"mEdge", "mGlow"}) {
      try {
        Drawable drawable = (Drawable) ReflectionHelper.getFieldValue(edgeEffect, name);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      } catch (Exception e) {
        // this edge effect has no such drawable
      }
    }
  }

  /**
   * Colours both edges of the pager.
   */
  public static void setEdgeGlowColor(ViewPager pager, int color) {
    for (String name : new String[]{"mLeftEdge", "mRightEdge"}) {
      try {
        Object edge = ReflectionHelper.getFieldValue(pager, name);
        setEdgeEffectColor((EdgeEffect) ReflectionHelper.getFieldValue(edge, "mEdgeEffect"), color);
      } catch (Exception e) {
        // the edge effect could not be reached; keep its default color
      }
    }
  }
}
