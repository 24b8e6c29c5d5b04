/*
 * Exercises the card menu's download action through the Downloader service against the catalog
 * served by CatalogServer, along with a download that fails. The test subscribes itself on the
 * default EventBus. Each DownloadRequestFinishedEvent counts down a latch of two, and each
 * DownloadCompletedEvent records which ongoing progress notifications still match the finished
 * download. runDownloader feeds the queued service intents into one Downloader instance and waits
 * on that latch while idling the main looper. After that the test checks the notifications, the
 * files on disk, the stored download rows and the favorites list.
 */
package com.jrummyapps.bootanimations.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.PopupMenu;

import com.google.gson.Gson;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.DownloadDao;
import com.jrummyapps.android.downloader.DownloadDatabase;
import com.jrummyapps.android.downloader.Downloader;
import com.jrummyapps.android.downloader.events.DownloadCompletedEvent;
import com.jrummyapps.android.downloader.events.DownloadRequestFinishedEvent;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.bootanimations.activities.DetailsActivity;
import com.jrummyapps.bootanimations.activities.MainActivity;
import com.jrummyapps.bootanimations.listeners.BootAnimationPopupListener;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;
import com.jrummyapps.bootanimations.utils.Favorites;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.CatalogServer;

/**
 * "Download" from a card's menu, through the Downloader service, against the catalog stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAnimationTest {

  /**
   * Starts at 2, one count per finished request. runDownloader counts down the rest itself when
   * fewer than two requests were started, so a test with one download does not wait for a second.
   */
  private final CountDownLatch finished = new CountDownLatch(2);
  /**
   * Titles of the ongoing notifications seen when a download completed, added by the completion
   * subscriber on the main thread.
   */
  private final List<String> progressShown = new ArrayList<>();
  private Application app;
  private NotificationManager notificationManager;
  private ActivityController<MainActivity> activity;

  @BeforeClass
  public static void startCatalog() {
    CatalogServer.ensureStarted();
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // granted at install, as for any app that targets API 25
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Registration comes before any download starts, or the finish and completion events would be
    // missed. tearDown unregisters so later tests in the same JVM don't count down this latch.
    EventBus.getDefault().register(this);
  }

  @After
  public void tearDown() {
    EventBus.getDefault().unregister(this);
    if (activity != null) {
      activity.pause().stop().destroy();
    }
  }

  // on the download thread, after the service and the notifier have the event queued
  @Subscribe(priority = -1)
  public void onEvent(DownloadRequestFinishedEvent event) {
    // This countDown is what releases the await in runDownloader.
    finished.countDown();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadCompletedEvent event) {
    // the progress notification of the download is still up when it completes, and opens its dialog
    for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
      Notification n = shown.getNotification();
      String title = n.extras.getString(Notification.EXTRA_TITLE);
      // A notification counts only when it is still ongoing, carries the download's name as its
      // title, and has a content intent whose download_request_id equals the notification's id.
      if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 && event.download.getName().equals(title)
          && shadowOf(n.contentIntent).getSavedIntent().getIntExtra("download_request_id", 0) == shown.getId()) {
        progressShown.add(title);
      }
    }
  }

  @Test
  public void downloadTwoAnimations() throws Exception {
    AnimationListLoader.setCachedAnimations(null); // a new start: no list, no favorites flags, from another test
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    // Waits up to 400 rounds of 50 ms, 20 seconds in all, for the loader to fill its cache, idling
    // the main looper each round so its callbacks run.
    for (int i = 0; i < 400 && AnimationListLoader.getCachedAnimations() == null; i++) {
      idleFor(50);
    }
    // One more 100 ms idle runs the work posted after the cache was set.
    idleFor(100);
    List<BootAnimation> picked = new ArrayList<>();
    for (BootAnimation animation : AnimationListLoader.getCachedAnimations()) {
      // Takes at most two animations, and only ones that are not favorites, so the final check can
      // show the download added each one exactly once.
      if (picked.size() < 2 && !Favorites.getInstance().isFavorite(animation)) {
        animation.getZip().delete(); // left by another test in this JVM
        picked.add(animation);
      }
    }
    download(activity.get(), picked.get(0));
    download(activity.get(), picked.get(1));
    // Both requests are queued before runDownloader drains the started-service queue, because it
    // hands them all to a single service instance.
    ServiceController<Downloader> service = runDownloader();

    for (BootAnimation animation : picked) {
      File zip = animation.getZip();
      // The zip lies in a folder named by its md5, and its content hash must equal that md5,
      // ignoring case.
      assertEquals(animation.md5, zip.getParentFile().getName());
      assertTrue(animation.md5.equalsIgnoreCase(FileUtils.getMd5(zip)));
      assertTrue(progressShown.contains(animation.name));
      assertTrue(texts(animation.name).contains(app.getString(R.string.download_complete)));
      for (Notification n : shadowOf(notificationManager).getAllNotifications()) { // opens its own details
        if (animation.name.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
          BootAnimation opened = shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra(DetailsActivity.EXTRA_ANIMATION);
          assertEquals(animation.md5, opened.md5);
        }
      }
      // The stored row whose URL matches the zip URL must point at this same file.
      assertEquals(zip, storedDownloadOf(animation).getDestinationFile());
    }
    // The service stops itself after handling both requests.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());

    // The loop keeps overwriting, so if the manager holds several SortedAnimationListFragments,
    // the last one found is checked.
    SortedAnimationListFragment favorites = null;
    for (Fragment fragment : activity.get().getFragmentManager().getFragments()) {
      if (fragment instanceof SortedAnimationListFragment) {
        favorites = (SortedAnimationListFragment) fragment;
      }
    }
    for (BootAnimation animation : picked) { // each gained once
      // Each picked animation appears exactly once in the adapter, so the download added it
      // without duplicating it.
      assertEquals(1, java.util.Collections.frequency(favorites.adapter.getAnimations(), animation));
    }
  }

  @Test
  public void downloadThatGets404EndsUnsuccessful() throws Exception {
    // Built from JSON with only a name and md5 instead of being taken from the catalog list. Its
    // zip is deleted first, so nothing left by an earlier run can satisfy the final check.
    BootAnimation missing = new Gson().fromJson(
        "{\"name\":\"Missing\",\"md5\":\"00000000000000000000000000000000\"}", BootAnimation.class);
    missing.getZip().delete();
    BootAnimationUtils.downloadBootAnimation(missing); // the card menu's "download"
    runDownloader();

    List<String> texts = texts("Missing");
    assertTrue(texts.contains(app.getString(R.string.download_unsuccessful)));
    assertFalse(texts.contains(app.getString(R.string.download_complete)));
    // A failed download must leave no zip behind.
    assertFalse(missing.getZip().exists());
  }

  /** Picks "download" in the animation's card menu. */
  private void download(MainActivity activity, BootAnimation animation) {
    // The listener opens a popup anchored on the content view. ShadowPopupMenu then exposes that
    // popup, so the download item's click listener can be called directly, as a tap would.
    new BootAnimationPopupListener(animation).onClick(activity.findViewById(android.R.id.content));
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    assertTrue(menu.getMenu().findItem(R.id.action_download).isVisible());
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_download));
  }

  /** Hands the started requests to the Downloader service and waits until its threads are done. */
  private ServiceController<Downloader> runDownloader() throws Exception {
    ServiceController<Downloader> service = Robolectric.buildService(Downloader.class).create();
    int requests = 0;
    Intent intent;
    // Drains every queued started-service intent and passes only the Downloader ones on, with
    // start ids 1, 2 and so on. Other queued intents are dropped.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(Downloader.class.getName())) {
        service.get().onStartCommand(intent, 0, ++requests);
      }
    }
    // With one request, as in the 404 test, this takes the latch from 2 to 1, so a single finish
    // event releases the wait.
    for (int i = requests; i < 2; i++) {
      finished.countDown();
    }
    // the main thread keeps running: the storage permission is asked there
    for (int i = 0; i < 1200 && !finished.await(50, TimeUnit.MILLISECONDS); i++) {
      idleFor(1);
    }
    assertEquals(0, finished.getCount());
    // A zero-length idle runs whatever the main looper has due now, such as work posted by the
    // completion events.
    idleFor(0);
    return service;
  }

  /**
   * Collects, in the shadow's order, the text of each notification the manager holds with this
   * title.
   */
  private List<String> texts(String title) {
    List<String> texts = new ArrayList<>();
    for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
      if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
        texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
      }
    }
    return texts;
  }

  private Download storedDownloadOf(BootAnimation animation) {
    // Scans every stored download row and matches on the URL string. If nothing matches it throws,
    // so the failure names the animation.
    DownloadDao dao = DownloadDatabase.INSTANCE.getEntity("downloads");
    for (Object row : dao.queryAll()) {
      Download download = (Download) row;
      if (download.getUrl().toString().equals(animation.getZipUrl())) {
        return download;
      }
    }
    throw new AssertionError("no row for " + animation.name);
  }

  /**
   * Sleeps in real time so background threads make progress, then advances the paused main looper
   * by the same amount so delayed tasks come due.
   */
  private static void idleFor(long millis) throws InterruptedException {
    Thread.sleep(millis);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
