package com.jrummyapps.android.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jrummyapps.android.app.AppContext;

/**
 * The app's settings, kept in the default {@link SharedPreferences} so that a settings screen and the code read the
 * same values.
 */
public class Settings {

  private static final Settings INSTANCE = new Settings();

  public static Settings getInstance() {
    return INSTANCE;
  }

  private Settings() {
  }

  private static SharedPreferences preferences() {
    return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defValue) {
    return preferences().getString(key, defValue);
  }

  public int getInt(String key, int defValue) {
    try {
      return preferences().getInt(key, defValue);
    } catch (ClassCastException e) {
      // a list preference stores its value as a string
      return Integer.parseInt(preferences().getString(key, null));
    }
  }

  public boolean getBoolean(String key, boolean defValue) {
    return preferences().getBoolean(key, defValue);
  }

  public void putString(String key, String value) {
    preferences().edit().putString(key, value).apply();
  }
}
