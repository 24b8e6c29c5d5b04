package com.jrummyapps.android.widget.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jrummyapps.android.widget.WordImageButton;

/**
 * The material floating action button, also usable as an action of a {@link FloatingActionsMenu}.
 * A button with no image shows its content description as its word, one word a line.
 */
public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

  private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public FloatingActionButton(Context context) {
    super(context);
  }

  public FloatingActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    WordImageButton.drawWords(this, canvas, wordPaint);
  }
}
