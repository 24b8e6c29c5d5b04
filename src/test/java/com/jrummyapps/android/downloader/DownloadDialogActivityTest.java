/*
 * Runs a real download on the test thread, cancels it from the progress dialog, and then checks
 * that no zip, completion notice or saved download is left; a second test checks how a Download is
 * named and how it survives a parcel. The test registers itself on the default EventBus, so its
 * two handlers take part in the run: the started handler opens DownloadDialogActivity from the
 * progress notification, and each progress event presses that dialog's cancel button. The progress
 * handler reads the dialog field, which only the started handler sets, so it relies on a started
 * event coming before any progress event.
 */
package com.jrummyapps.android.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.JsonParser;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.downloader.activities.DownloadDialogActivity;
import com.jrummyapps.android.downloader.events.DownloadProgressEvent;
import com.jrummyapps.android.downloader.events.DownloadStartedEvent;
import com.jrummyapps.android.files.LocalFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Scanner;

import standin.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogActivityTest {

  /**
   * Assigned in the test before the download runs, because the started handler reads it to find
   * the progress notification.
   */
  private NotificationManager notificationManager;
  /**
   * Null until the first DownloadStartedEvent arrives; the progress handler dereferences it
   * without a null check.
   */
  private ActivityController<DownloadDialogActivity> dialog;

  // priority -1: after the notifier has posted the progress notification
  @Subscribe(priority = -1)
  public void onEvent(DownloadStartedEvent event) {
    // The progress notification is looked up under the request id, so the request's id must match
    // the id it was posted with.
    Notification progress = shadowOf(notificationManager).getNotification(event.request.requestId);
    // The saved intent is the one a tap on the notification would launch, so the dialog opens with
    // exactly those extras.
    Intent intent = shadowOf(progress.contentIntent).getSavedIntent();
    dialog = Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup();
  }

  @Subscribe(priority = -1)
  public void onEvent(DownloadProgressEvent event) {
    // One click is enough: once the dialog is finishing, later progress events skip the click
    // instead of pressing cancel on a closing activity.
    if (!dialog.get().isFinishing()) {
      dialog.get().findViewById(R.id.downloader_cancel).performClick();
    }
  }

  @Test
  public void cancelFromTheProgressDialogLeavesNoZip() throws Exception {
    CatalogServer.ensureStarted();
    Application app = RuntimeEnvironment.getApplication();
    notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // With the "\A" delimiter, next() returns the whole response body as one token.
    String list = new Scanner(new URL("https://bootanimations.example/api/?animations").openStream(), "UTF-8")
        .useDelimiter("\\A").next();
    // "Ocean Waves": a zip of several reads, so the cancel comes while it is still being read
    String md5 = new JsonParser().parse(list).getAsJsonArray().get(2).getAsJsonObject().get("md5").getAsString();
    // The destination sits in a folder named by the md5 under the cache dir, and the assertions
    // below check this exact path.
    LocalFile zip = new LocalFile(app.getCacheDir(), "cancel/" + md5 + "/bootanimation.zip");
    DownloadRequest request = new Download.DownloadBuilder(
        "http://api.bootanims.example/api/?download&filename=bootanimation.zip&md5sum=" + md5)
        .setName("Cancelled").setDestinationFile(zip).build().toRequestBuilder().build();
    // The request goes into the shared static set only for the run, and the finally block takes it
    // out again even when the run throws.
    Downloader.activeRequests.add(request);

    // Registered before the thread runs, so the handlers receive the started event and the first
    // progress event.
    EventBus.getDefault().register(this);
    try {
      // on the main thread, so every event reaches the notifier and the dialog at once
      new DownloadThread(request, app).run();
    } finally {
      // Unregistering in finally keeps later tests' events away from this instance.
      EventBus.getDefault().unregister(this);
      Downloader.activeRequests.remove(request);
    }

    assertTrue(dialog.get().isFinishing());
    // Runs the dialog through the rest of its lifecycle once the finishing check has passed.
    dialog.pause().stop().destroy();
    assertTrue(request.hasCancelled());
    assertFalse(zip.exists());
    for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
      // No notification may carry the completion text, even one posted before the cancel was seen.
      assertNotEquals(app.getString(R.string.download_complete), n.extras.getString(Notification.EXTRA_TEXT));
    }
    // nor does a reboot resume it
    for (Download left : Robolectric.buildService(Downloader.class).create().get().new LoadDownloadsTask().loadDownloads()) {
      assertNotEquals(zip, left.getDestinationFile());
    }
  }

  @Test
  public void aDownloadBuiltWithItsFileIsNamedAndStaysRunningThroughAParcel() throws Exception {
    LocalFile zip = new LocalFile(RuntimeEnvironment.getApplication().getCacheDir(), "bootanimation.zip");
    // Built with a URL and a file but no name, so the name comes from the file, as the next two
    // asserts show.
    Download download = new Download.DownloadBuilder(new URL("http://dl.bootanims.example/bootanimation.zip"), zip).build();
    assertEquals("bootanimation.zip", download.getName());
    assertEquals("bootanimation.zip", download.getFileName());

    download.status = 2; // downloading
    Parcel parcel = Parcel.obtain();
    download.writeToParcel(parcel, 0);
    // Rewinds the parcel so createFromParcel reads from the first byte written, not from the end.
    parcel.setDataPosition(0);
    assertTrue(Download.CREATOR.createFromParcel(parcel).isDownloading());
    parcel.recycle();
  }
}
