/*
 * Converts between drawables and bitmaps. A bitmap drawable hands back its own bitmap, and any
 * other drawable is rendered onto a new ARGB_8888 bitmap; the reverse wraps a bitmap using the
 * application's resources.
 */
package com.jrummyapps.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.jrummyapps.android.app.AppContext;

public class BitmapDrawables {

  /** @return the bitmap that the drawable represents */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bitmap;
    if (drawable instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    } else if (drawable instanceof PictureDrawable) {
      PictureDrawable pictureDrawable = (PictureDrawable) drawable;
      bitmap = Bitmap.createBitmap(
          pictureDrawable.getIntrinsicWidth(),
          pictureDrawable.getIntrinsicHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawPicture(pictureDrawable.getPicture());
    } else {
      // Drawables without an intrinsic size report -1 or 0, so each side falls back to 1 pixel,
      // because createBitmap rejects sizes that are not positive.
      bitmap = Bitmap.createBitmap(
          drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
          drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1,
          Bitmap.Config.ARGB_8888
      );
      Canvas canvas = new Canvas(bitmap);
      // Bounds must be set before draw, or the drawable paints into its current bounds, which may
      // be empty.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    }
    return bitmap;
  }

  /** @return a drawable from a bitmap */
  public static Drawable bitmapToDrawable(Bitmap bitmap) {
    return new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
  }
}
