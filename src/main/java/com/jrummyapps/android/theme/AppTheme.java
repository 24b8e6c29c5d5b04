/*
 * Holds the app's colours and navigation-bar flag as one shared instance, read from resources
 * once. init builds it eagerly from given resources; get builds it lazily on first use. The base
 * theme, derived from the background colour, chooses the activity style.
 */
package com.jrummyapps.android.theme;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.ColorUtils;

/**
 * The application's colour theme, read once from the theme colour resources. A dark background
 * makes a DARK base theme, which picks the dark activity and dialog styles.
 */
public class AppTheme {

  public enum BaseTheme {
    DARK, LIGHT
  }

  /**
   * Volatile so the double-checked creation in get publishes a fully built instance to other
   * threads.
   */
  private static volatile AppTheme instance;

  /**
   * Always builds a fresh instance, replacing one that get may already have created.
   */
  public static void init(Application application, Resources resources) {
    instance = new AppTheme(resources);
  }

  public static AppTheme get() {
    return get(AppContext.getContext());
  }

  /**
   * Checks twice, outside and inside the lock, so only the first caller pays for building and
   * concurrent first calls build one instance.
   */
  public static AppTheme get(Context context) {
    if (instance == null) {
      synchronized (AppTheme.class) {
        if (instance == null) {
          // Uses the application context's resources, so the shared theme does not depend on which
          // activity asked first.
          instance = new AppTheme(context.getApplicationContext().getResources());
        }
      }
    }
    return instance;
  }

  private final int primaryColor;
  private final int primaryDarkColor;
  private final int accentColor;
  private final int backgroundColor;
  private final int cardColor;
  private final int cardBackgroundColor;
  private final int iconColor;
  private final int primaryTextColor;
  private final int folderColor;
  private final boolean tintNavigationBar;
  private final BaseTheme baseTheme;

  AppTheme(Resources res) {
    primaryColor = res.getColor(R.color.theme_primary);
    primaryDarkColor = res.getColor(R.color.theme_primary_dark);
    accentColor = res.getColor(R.color.theme_accent);
    backgroundColor = res.getColor(R.color.theme_background);
    cardColor = res.getColor(R.color.theme_card);
    cardBackgroundColor = res.getColor(R.color.theme_card_background);
    iconColor = res.getColor(R.color.theme_icon);
    primaryTextColor = res.getColor(R.color.theme_primary_text);
    folderColor = res.getColor(R.color.theme_folder);
    tintNavigationBar = res.getBoolean(R.bool.theme_tint_navigation_bar);
    // A background that ColorUtils judges darker than 0.5 makes the base theme DARK; any other
    // gives LIGHT.
    baseTheme = ColorUtils.isDarkerThan(backgroundColor, 0.5) ? BaseTheme.DARK : BaseTheme.LIGHT;
  }

  public BaseTheme getBaseTheme() {
    return baseTheme;
  }

  /**
   * The activity style (with an action bar) that matches the base theme.
   */
  public int getActivityTheme() {
    return baseTheme == BaseTheme.DARK ? R.style.Radiant_Dark : R.style.Radiant_Light;
  }

  public boolean tintNavigationBar() {
    return tintNavigationBar;
  }

  public int getPrimaryColor() {
    return primaryColor;
  }

  /**
   * The status bar takes the primary dark colour.
   */
  public int getStatusBarColor() {
    return primaryDarkColor;
  }

  public int getAccentColor() {
    return accentColor;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public int getCardColor() {
    return cardColor;
  }

  public int getCardBackgroundColor() {
    return cardBackgroundColor;
  }

  public int getIconColor() {
    return iconColor;
  }

  public int getPrimaryTextColor() {
    return primaryTextColor;
  }

  public int getFolderColor() {
    return folderColor;
  }
}
