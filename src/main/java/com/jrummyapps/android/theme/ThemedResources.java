/*
 * Wraps existing resources so four theme colour ids return the AppTheme's values instead of their
 * resource values.
 */
package com.jrummyapps.android.theme;

import android.content.res.Resources;

import com.jrummy.apps.boot.animationt.R;

/**
 * The application's resources, with the theme's colour resources answered by the {@link AppTheme}.
 */
public class ThemedResources extends Resources {

  private final AppTheme theme;

  public ThemedResources(AppTheme theme, Resources resources) {
    // Built on the wrapped resources' assets, metrics and configuration so other lookups match
    // them.
    super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    this.theme = theme;
  }

  @Override
  public int getColor(int id, Theme t) throws NotFoundException {
    if (id == R.color.theme_primary) return theme.getPrimaryColor();
    if (id == R.color.theme_primary_dark) return theme.getStatusBarColor();
    if (id == R.color.theme_accent) return theme.getAccentColor();
    if (id == R.color.theme_background) return theme.getBackgroundColor();
    // Any other id, including the other theme colours, falls through to the normal resource value.
    return super.getColor(id, t);
  }
}
