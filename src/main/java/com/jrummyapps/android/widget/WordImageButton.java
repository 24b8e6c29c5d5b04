package com.jrummyapps.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * An image button that, with no image, shows its content description as its word, in the color
 * that its color filter gives.
 */
public class WordImageButton extends ImageButton {

  private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public WordImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    super.setColorFilter(cf);
    wordPaint.setColorFilter(cf);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawWords(this, canvas, wordPaint);
  }

  /**
   * Draws the content description of a view with no image in its middle, one word a line.
   */
  public static void drawWords(ImageView view, Canvas canvas, Paint paint) {
    if (view.getDrawable() == null && view.getContentDescription() != null) {
      String[] words = view.getContentDescription().toString().split(" ");
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(view.getResources().getDisplayMetrics().scaledDensity * 12);
      for (int i = 0; i < words.length; i++) {
        canvas.drawText(words[i], view.getWidth() / 2f,
            view.getHeight() / 2f + paint.getTextSize() * (i + 0.85f - words.length / 2f), paint);
      }
    }
  }
}
