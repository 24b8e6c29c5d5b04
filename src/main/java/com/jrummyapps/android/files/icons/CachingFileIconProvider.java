package com.jrummyapps.android.files.icons;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.jrummyapps.android.drawable.ColoredIconDrawable;
import com.jrummyapps.android.files.FileProxy;

/**
 * Builds each icon once per resource id and reuses it for later files.
 */
public class CachingFileIconProvider extends BaseFileIconProvider {

  @Override
  public Drawable getIcon(FileProxy file) {
    int iconResId = getIconResId(file);
    // The cached drawable keeps the color of the first file that built it. Later files mapping to
    // the same icon get that same instance.
    Drawable drawable = iconCache.get(iconResId);
    if (drawable == null) {
      drawable = createIcon(iconResId, getColor(file), Color.WHITE);
      iconCache.put(iconResId, drawable);
    }
    return drawable;
  }

  public Drawable createIcon(int iconResId, int color, int tintColor) {
    return new ColoredIconDrawable(getDrawable(iconResId), color, tintColor);
  }
}
