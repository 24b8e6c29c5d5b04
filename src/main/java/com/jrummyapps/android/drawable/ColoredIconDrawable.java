/*
 * Draws a filled circle in one colour across the bounds, then the icon, tinted another colour,
 * inset in its middle. onBoundsChange places the icon whenever the bounds change. The intrinsic
 * size is scaled up so the icon keeps its own size inside the circle.
 */
package com.jrummyapps.android.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An icon tinted with one colour, centred on a circle of another colour (as file icons are shown).
 */
public class ColoredIconDrawable extends Drawable {

  private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Drawable icon;

  public ColoredIconDrawable(Drawable icon, int color, int tintColor) {
    // mutate gives this instance its own state, so the tint does not change other drawables loaded
    // from the same resource.
    this.icon = icon.mutate();
    this.icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    circlePaint.setColor(color);
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // the icon takes the middle 60% of the circle
    int inset = Math.min(bounds.width(), bounds.height()) / 5;
    icon.setBounds(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    float radius = Math.min(bounds.width(), bounds.height()) / 2f;
    canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint);
    icon.draw(canvas);
  }

  @Override
  public int getIntrinsicWidth() {
    // A 24-pixel icon gives 40, and a 40-pixel bound then insets by 8, which brings the icon back
    // to 24 pixels.
    return (int) (icon.getIntrinsicWidth() / 0.6f);
  }

  @Override
  public int getIntrinsicHeight() {
    return (int) (icon.getIntrinsicHeight() / 0.6f);
  }

  @Override
  public void setAlpha(int alpha) {
    circlePaint.setAlpha(alpha);
    icon.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    // Only the circle takes this filter; the icon keeps the tint filter set in the constructor.
    circlePaint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
