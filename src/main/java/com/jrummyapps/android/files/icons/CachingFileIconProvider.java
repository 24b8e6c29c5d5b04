package com.jrummyapps.android.files.icons;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import com.jrummyapps.android.drawable.ColoredIconDrawable;
import com.jrummyapps.android.files.FileProxy;

/**
 * Builds each icon once per resource id and color and reuses it for later files.
 */
public class CachingFileIconProvider extends BaseFileIconProvider {

  private final SparseIntArray iconColors = new SparseIntArray();

  @Override
  public Drawable getIcon(FileProxy file) {
    int iconResId = getIconResId(file);
    int color = getColor(file);
    // The cached drawable is reused only while the file's color is the one it was built with.
    // Otherwise a drawable in the new color replaces it.
    Drawable drawable = iconCache.get(iconResId);
    if (drawable == null || iconColors.get(iconResId) != color) {
      drawable = createIcon(iconResId, color, Color.WHITE);
      iconCache.put(iconResId, drawable);
      iconColors.put(iconResId, color);
    }
    return drawable;
  }

  public Drawable createIcon(int iconResId, int color, int tintColor) {
    return new ColoredIconDrawable(getDrawable(iconResId), color, tintColor);
  }
}
