/*
 * Shows the app's preferences inside a PreferenceFragment that fills the content area, with the
 * action bar's up arrow closing the screen. Changing the backup folder preference is intercepted:
 * the new path goes to BootAnimationUtils instead of being saved by the preference framework.
 */
package com.jrummyapps.bootanimations.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.theme.activity.BaseActivity;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;

/**
 * The settings screen: the preferences in res/xml/bootani__settings.xml, stored where
 * {@link com.jrummyapps.android.prefs.Settings} reads them.
 */
public class SettingsActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // On recreation the fragment manager restores the fragment itself; adding it again here would
    // stack a second copy.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .replace(android.R.id.content, new SettingsFragment())
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow only finishes this activity instead of navigating to a parent.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.bootani__settings);
      // The preference must hold a String value, since the listener casts newValue to String.
      findPreference("bootanimation_backup_directory").setOnPreferenceChangeListener(
          new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              // Moves the existing backups along and stores the new folder itself.
              BootAnimationUtils.backupInstallFile(new LocalFile((String) newValue));
              // Returning false stops the preference framework from saving newValue, leaving the
              // stored value to the call above.
              return false;
            }
          });
    }
  }
}
