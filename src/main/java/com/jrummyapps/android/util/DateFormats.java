/*
 * Supplies SimpleDateFormat instances for the user's chosen date and date-time patterns, falling
 * back to locale-adapted defaults. Up to five formatters are kept in an LRU cache keyed by the
 * pattern string, so repeated calls reuse them.
 */
package com.jrummyapps.android.util;

import android.os.Build;
import android.text.format.DateFormat;
import android.util.LruCache;

import com.jrummyapps.android.prefs.Settings;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {

  /**
   * On a cache miss, create builds the formatter with the current default locale, so a later
   * change of locale does not affect patterns that are already cached.
   */
  private static final LruCache<String, SimpleDateFormat> formatCache = new LruCache<String, SimpleDateFormat>(5) {
    @Override
    protected SimpleDateFormat create(String key) {
      return new SimpleDateFormat(key, Locale.getDefault());
    }
  };

  public static String getBestPattern(String preferredFormat) {
    String bestPattern;
    // getBestDateTimePattern exists from API 18 on; older devices use the skeleton exactly as
    // given.
    if (Build.VERSION.SDK_INT >= 18) {
      bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), preferredFormat);
    } else {
      bestPattern = preferredFormat;
    }
    return bestPattern;
  }

  public static SimpleDateFormat getDateFormat() {
    String format = Settings.getInstance().getString("date_format", getBestPattern("MMM d, yyyy"));
    synchronized (formatCache) {
      return formatCache.get(format);
    }
  }

  public static SimpleDateFormat getDateTimeFormat() {
    String dateFormat = Settings.getInstance().getString("date_format", getBestPattern("MMM d, yyyy"));
    String timeFormat = Settings.getInstance().getString("time_format", getBestPattern("KK:mm:ss a"));
    String fullFormat = dateFormat + ' ' + timeFormat;
    synchronized (formatCache) {
      return formatCache.get(fullFormat);
    }
  }
}
