/*
 * Checks the random boot animation feature. setUp turns bootanimation_randomize on, points the
 * install directory at a temp folder, and loads the catalog JSON over HTTP from the server started
 * by CatalogServer. The tests mark favorites from that catalog and then call boot(). boot() sends
 * ACTION_BOOT_COMPLETED, expects RandomizeService to be queued, and runs it on the test thread.
 * With two favorites one of them is installed; with only one, an error event with code 2 is logged
 * and nothing is installed.
 */
package com.jrummyapps.bootanimations.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jrummyapps.android.logging.Logger;
import com.jrummyapps.android.util.HashUtils;
import com.jrummyapps.android.util.HttpRequests;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.Favorites;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import standin.CatalogServer;

/**
 * The random animation: a boot broadcast with the setting on starts RandomizeService.
 */
@RunWith(RobolectricTestRunner.class)
public class RandomizeServiceTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Application app;
  private File installed;
  private BootAnimation[] catalog;

  @Before public void setUp() throws Exception {
    CatalogServer.ensureStarted();
    app = RuntimeEnvironment.getApplication();
    installed = new File(tmp.getRoot(), "bootanimation.zip");
    // commit writes the values synchronously, so they are in place before the broadcast reads
    // them.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("bootanimation_randomize", true)
        .putString("bootanimation_install_directory", tmp.getRoot().getPath())
        .putBoolean("bootanimation_autofit", false)
        .commit();
    String json = HttpRequests.execute(new Request.Builder()
        .url("https://bootanimations.example/api/?animations").build()).body().string();
    // Parsed straight into an array, so catalog[0] and catalog[1] are the first two entries in the
    // server's order.
    catalog = new Gson().fromJson(json, BootAnimation[].class);
  }

  /** Sends the boot broadcast and runs the service it starts, as the system would. */
  private void boot() {
    // Clears earlier started services, so getNextStartedService returns the one this broadcast
    // caused.
    shadowOf(app).clearStartedServices();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Idling the main looper delivers the broadcast to its receiver.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(RandomizeService.class.getName(), started.getComponent().getClassName());
    Robolectric.buildService(RandomizeService.class, started).create().get().onHandleIntent(started);
  }

  @Test public void bootInstallsOneOfTwoFavorites() throws Exception {
    Favorites.getInstance().add(catalog[0]).add(catalog[1]);
    boot();
    assertTrue(installed.exists());
    String md5 = HashUtils.getMd5(installed);
    // Either favorite passes because the choice is random. If neither matches, the message shows
    // the md5 that did appear.
    assertTrue(md5, md5.equals(catalog[0].md5) || md5.equals(catalog[1].md5));
  }

  @Test public void oneFavoriteLogsErrorCode2AndInstallsNothing() throws Exception {
    final List<Bundle> errors = new ArrayList<>();
    Logger.addLogSink(new Logger.LogSink() {
      @Override public void log(String eventName, Bundle params) {
        // Keeps only BOOTANIMATION_RANDOMIZE_ERROR events, with their parameters.
        if (eventName.equals("BOOTANIMATION_RANDOMIZE_ERROR")) errors.add(params);
      }
    });
    Favorites.getInstance().add(catalog[0]);
    boot();
    assertEquals(1, errors.size());
    // Exactly one error is logged, with error_code 2, when there is only one favorite to choose
    // from.
    assertEquals(2, errors.get(0).getInt("error_code"));
    assertFalse(installed.exists());
  }
}
