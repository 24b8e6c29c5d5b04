/*
 * Keeps one drawable, its gravity and a dirty flag for its bounds, and paints the drawable when
 * the host calls draw. The setters, layout and size changes only mark the bounds dirty. draw then
 * recomputes the bounds from the host size, the gravity and the drawable's intrinsic size before
 * painting. The host must call draw after its own content so that the drawable lands on top.
 */
package com.jrummyapps.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * Draws a foreground drawable (android:foreground, android:foregroundGravity) over any view, as
 * FrameLayout does: the view hands its drawing, state, hotspot and layout calls on to this helper.
 */
public class ForegroundHelper {

  /**
   * TypedArray indices follow this array's order: 0 is the drawable and 1 is the gravity.
   */
  private static final int[] ATTRS = {android.R.attr.foreground, android.R.attr.foregroundGravity};

  private final View view;
  private final Rect selfBounds = new Rect();
  private final Rect overlayBounds = new Rect();
  private Drawable foreground;
  private int foregroundGravity = Gravity.FILL;
  private boolean boundsChanged;

  public ForegroundHelper(View view) {
    this.view = view;
  }

  public void init(Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
    // The gravity from XML is kept as given, without the START and TOP defaults that
    // setForegroundGravity adds.
    foregroundGravity = a.getInt(1, foregroundGravity);
    Drawable drawable = a.getDrawable(0);
    if (drawable != null) {
      setForeground(drawable);
    }
    a.recycle();
  }

  public Drawable getForeground() {
    return foreground;
  }

  public void setForeground(Drawable drawable) {
    if (foreground == drawable) {
      return;
    }
    if (foreground != null) {
      // Detaching the old drawable stops its invalidations and scheduled frames from reaching the
      // host.
      foreground.setCallback(null);
      view.unscheduleDrawable(foreground);
    }
    foreground = drawable;
    if (drawable != null) {
      // With the host as its callback, the drawable's own invalidations redraw the host.
      drawable.setCallback(view);
      if (drawable.isStateful()) {
        drawable.setState(view.getDrawableState());
      }
    }
    // Lets a host that skips drawing by default, such as a ViewGroup, still reach draw.
    view.setWillNotDraw(false);
    boundsChanged = true;
    view.requestLayout();
    view.invalidate();
  }

  public int getForegroundGravity() {
    return foregroundGravity;
  }

  public void setForegroundGravity(int gravity) {
    if (foregroundGravity != gravity) {
      // A gravity missing an axis gets START or TOP for it; the equality check above compares the
      // value before these are added.
      if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        gravity |= Gravity.START;
      }
      if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        gravity |= Gravity.TOP;
      }
      foregroundGravity = gravity;
      boundsChanged = true;
      view.requestLayout();
    }
  }

  public void draw(Canvas canvas) {
    if (foreground == null) {
      return;
    }
    // Bounds are recomputed only here, once per change. For example, with Gravity.FILL they cover
    // the whole host, while CENTER centres the drawable at its intrinsic size.
    if (boundsChanged) {
      boundsChanged = false;
      selfBounds.set(0, 0, view.getWidth(), view.getHeight());
      Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(),
          selfBounds, overlayBounds, view.getLayoutDirection());
      foreground.setBounds(overlayBounds);
    }
    foreground.draw(canvas);
  }

  public void setHotspot(float x, float y) {
    if (foreground != null) {
      foreground.setHotspot(x, y);
    }
  }

  public void refreshDrawableState() {
    if (foreground != null && foreground.isStateful()) {
      foreground.setState(view.getDrawableState());
    }
  }

  public void jumpToCurrentState() {
    if (foreground != null) {
      foreground.jumpToCurrentState();
    }
  }

  public void layout(boolean changed, int left, int top, int right, int bottom) {
    // Only a changed layout marks the bounds dirty; the position arguments are not used.
    boundsChanged |= changed;
  }

  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    boundsChanged = true;
  }
}
