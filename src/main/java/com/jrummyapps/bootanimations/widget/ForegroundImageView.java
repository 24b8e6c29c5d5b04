/*
 * An AppCompatImageView that draws a foreground drawable over its content. It passes drawing,
 * layout, size, state and hotspot events to a ForegroundHelper, and answers the foreground getters
 * and setters from that helper.
 */
package com.jrummyapps.bootanimations.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.jrummyapps.android.widget.ForegroundHelper;

public class ForegroundImageView extends AppCompatImageView {

  private final ForegroundHelper foregroundHelper = new ForegroundHelper(this);

  public ForegroundImageView(Context context) {
    this(context, null);
  }

  public ForegroundImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ForegroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    foregroundHelper.init(context, attrs, defStyleAttr);
  }

  @Override
  public void draw(Canvas canvas) {
    // Drawing after super places the foreground over the image.
    super.draw(canvas);
    foregroundHelper.draw(canvas);
  }

  @Override
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    // Passes the touch point on, so a ripple foreground can start from where the view was touched.
    foregroundHelper.setHotspot(x, y);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Keeps the foreground's pressed and focused look in step with the view's state.
    foregroundHelper.refreshDrawableState();
  }

  @Override
  public Drawable getForeground() {
    return foregroundHelper.getForeground();
  }

  @Override
  public int getForegroundGravity() {
    return foregroundHelper.getForegroundGravity();
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    foregroundHelper.jumpToCurrentState();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    foregroundHelper.layout(changed, left, top, right, bottom);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    foregroundHelper.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public void setForeground(Drawable foreground) {
    // may be called by the super constructor before the helper exists
    if (foregroundHelper != null) {
      foregroundHelper.setForeground(foreground);
    }
  }

  @Override
  public void setForegroundGravity(int foregroundGravity) {
    // Same guard as setForeground, for calls made during super construction.
    if (foregroundHelper != null) {
      foregroundHelper.setForegroundGravity(foregroundGravity);
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Accepting the foreground here lets its invalidations redraw this view, which animated
    // foregrounds such as ripples need.
    return super.verifyDrawable(who) || who == foregroundHelper.getForeground();
  }
}
