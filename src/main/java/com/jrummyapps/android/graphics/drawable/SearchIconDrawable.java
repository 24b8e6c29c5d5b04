package com.jrummyapps.android.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A magnifying glass that turns into a back arrow as its "progress" goes from 0 to 1 (an
 * ObjectAnimator can drive it): the lens shrinks away, the handle becomes the arrow's shaft and
 * the arrow head grows.
 */
public class SearchIconDrawable extends Drawable {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int size;
  private float progress;

  public SearchIconDrawable(Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    size = (int) (24 * density);
    paint.setColor(0xFFFFFFFF);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2 * density);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  public float getProgress() {
    return progress;
  }

  public void setProgress(float progress) {
    this.progress = progress;
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    float w = getBounds().width();
    float h = getBounds().height();
    float unit = Math.min(w, h) / 24f;
    canvas.save();
    canvas.translate(getBounds().left + (w - 24 * unit) / 2, getBounds().top + (h - 24 * unit) / 2);
    canvas.scale(unit, unit);
    paint.setStrokeWidth(2f);
    float p = progress;
    // lens: centre (10, 10), radius 6, shrinking to nothing
    if (p < 1f) {
      canvas.drawCircle(10f, 10f, 6f * (1f - p), paint);
    }
    // handle (14.5, 14.5)-(20, 20) turning into the shaft (4, 12)-(20, 12)
    canvas.drawLine(lerp(14.5f, 4f, p), lerp(14.5f, 12f, p), 20f, lerp(20f, 12f, p), paint);
    // arrow head
    if (p > 0f) {
      canvas.drawLine(4f, 12f, 4f + 7f * p, 12f - 7f * p, paint);
      canvas.drawLine(4f, 12f, 4f + 7f * p, 12f + 7f * p, paint);
    }
    canvas.restore();
  }

  private static float lerp(float from, float to, float fraction) {
    return from + (to - from) * fraction;
  }

  @Override
  public int getIntrinsicWidth() {
    return size;
  }

  @Override
  public int getIntrinsicHeight() {
    return size;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
