/*
 * Shows the notifications for one download request, chosen by the request id given at
 * construction. Each EventBus handler ignores events for other ids. The start event builds an
 * ongoing progress notification under the request id, and progress events update that same
 * builder. Cancelled, failed and finished events clear it and post a final notice under the
 * request id minus 1, 2 or 3. Light, sound, vibration and colour settings are read once when the
 * handler is made. Visibility 3 suppresses the progress notification and visibility 0 the final
 * ones, and the finished event unregisters the handler.
 */
package com.jrummyapps.android.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.jrummy.apps.boot.animationt.R;

import com.jrummyapps.android.downloader.activities.DownloadDialogActivity;
import com.jrummyapps.android.downloader.events.DownloadCancelledEvent;
import com.jrummyapps.android.downloader.events.DownloadFailedEvent;
import com.jrummyapps.android.downloader.events.DownloadRequestFinishedEvent;
import com.jrummyapps.android.downloader.events.DownloadProgressEvent;
import com.jrummyapps.android.downloader.events.DownloadStartedEvent;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Settings;
import com.jrummyapps.android.util.DocumentIdProvider;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class NotificationHandler {

  private final NotificationManager notificationManager;
  private final Context context;
  private final int requestId;
  private int notificationColor;
  private int notificationFlags;
  /**
   * Set when the start event had no name, so the first progress event that carries one can replace
   * the placeholder title.
   */
  private boolean usingUntitledTitle;
  /**
   * Built by the start event and changed by each progress event, so a progress event for this
   * request needs a start event to have come first.
   */
  private NotificationCompat.Builder currentNotification;

  NotificationHandler(Context context, int requestId) {
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    this.context = context;
    this.requestId = requestId;
    // Falls back to a default colour when the setting is unset; lights and sound default to off
    // and vibration to on.
    notificationColor = Settings.getInstance().getInt("downloader_flash_notification_color", 0xFF00DDFF);
    // Flags are ORed in one by one and later passed to setDefaults on each final notice.
    notificationFlags = 0;
    if (Settings.getInstance().getBoolean("downloader_flash_notification_light", false)) {
      notificationFlags |= Notification.DEFAULT_LIGHTS;
    }
    if (Settings.getInstance().getBoolean("downloader_play_notification_sound", false)) {
      notificationFlags |= Notification.DEFAULT_SOUND;
    }
    if (Settings.getInstance().getBoolean("downloader_vibrate_notification", true)) {
      notificationFlags |= Notification.DEFAULT_VIBRATE;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadCancelledEvent event) {
    if (event.request.requestId == requestId) {
      // Visibility 0 skips the cancelled notice entirely.
      if (event.request.notificationVisibility != 0) {
        Intent emptyIntent = new Intent();
        // The empty intent gives the notice a content intent, and auto-cancel dismisses the notice
        // when it is tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(context, event.request.requestId, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(event.download.name).setContentIntent(contentIntent).setContentText(context.getString(R.string.download_cancelled)).setSubText(event.download.getShortHost(30)).setDefaults(notificationFlags).setLights(notificationColor, 300, 400).setAutoCancel(true);
        // The ongoing progress notice is removed first, and the cancelled notice uses a separate
        // id so the two never collide: request 5000 posts it as 4999.
        notificationManager.cancel(event.request.requestId);
        notificationManager.notify(event.request.getCancelledNotificationId(), notificationBuilder.build());
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadFailedEvent event) {
    // Failure is reported only once the request has moved past its last download, that is, when
    // currentIndex equals downloadCount.
    if (event.request.requestId == requestId && event.request.isComplete()) {
      if (event.request.notificationVisibility != 0) {
        if (event.request.failureIntent == null) {
          // A default empty intent is stored back on the request, so later events reuse it.
          event.request.failureIntent = new Intent();
        }
        // Every pending intent here uses the request id as its request code, so each request keeps
        // its own extras; FLAG_UPDATE_CURRENT only updates the same request's earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, event.request.requestId, event.request.failureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle(event.download.name).setSubText(event.download.getShortHost(30)).setContentIntent(contentIntent).setDefaults(notificationFlags).setLights(notificationColor, 300, 400).setAutoCancel(true).setContentText(context.getString(R.string.download_unsuccessful));
        notificationManager.cancel(event.request.requestId);
        // Posted under the request id minus 2, for example 4998 for request 5000.
        notificationManager.notify(event.request.getFailedNotificationId(), notificationBuilder.build());
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadStartedEvent event) {
    if (event.request.requestId == requestId) {
      if (event.request.notificationVisibility != 3) {
        if (event.request.dialogIntent == null) {
          // The default tap target opens DownloadDialogActivity with the request id as an extra;
          // it is stored on the request and reused.
          event.request.dialogIntent = new Intent(context, DownloadDialogActivity.class);
          event.request.dialogIntent.putExtra("download_request_id", event.request.requestId);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, event.request.requestId, event.request.dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Multi-download requests append the position, so currentIndex 1 of 3 gives " 1/3"; a
        // single download shows the plain in-progress string.
        String contentInfo = event.request.downloadCount > 1 ? context.getString(R.string.in_progress_s, String.format(Locale.ENGLISH, " %d/%d", event.request.currentIndex, event.request.downloadCount)) : context.getString(R.string.in_progress);
        String contentTitle;
        if (event.download.name == null) {
          contentTitle = context.getString(R.string.untitled);
          usingUntitledTitle = true;
        } else {
          contentTitle = event.download.name;
        }
        // Ongoing, so it cannot be swiped away, and indeterminate until the first progress event
        // switches the bar to determinate.
        currentNotification = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(contentTitle).setOngoing(true).setContentIntent(contentIntent).setContentText(contentInfo).setSubText(event.download.getShortHost(30)).setProgress(100, event.download.progress, true);
        notificationManager.notify(event.request.requestId, currentNotification.build());
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadProgressEvent event) {
    if (event.request.requestId == requestId) {
      if (event.request.notificationVisibility != 3) {
        // Swaps in the real title, once only, when a progress event carries a name.
        if (usingUntitledTitle && event.download.name != null) {
          currentNotification.setContentTitle(event.download.name);
          usingUntitledTitle = false;
        }
        // The subtext joins the progress text and the status text, such as byte counts followed by
        // the remaining time while status is 2.
        currentNotification.setSubText(
            event.download.getProgressText() + " " + event.download.getStatusText(context)
        );
        // Progress is on a 0 to 100 scale.
        currentNotification.setProgress(100, event.download.progress, false);
        notificationManager.notify(event.request.requestId, currentNotification.build());
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadRequestFinishedEvent event) {
    // Runs before the id check, so every registered handler clears the finished request's progress
    // notice, not only its own.
    notificationManager.cancel(event.request.requestId);
    if (event.request.requestId == requestId) {
      // Main-thread events still queued for an unregistered subscriber are dropped, so the
      // notifier unregisters here, after every earlier event of its request.
      EventBus.getDefault().unregister(this);
      if (event.request.notificationVisibility != 0) {
        // If any download in the request was cancelled or failed, no completion notice is posted.
        if (!event.request.hasCancelled() && !event.request.hasFailed()) {
          if (event.request.viewIntent == null) {
            // Without a view intent, tapping opens the last download's destination file with the
            // MIME type DocumentIdProvider reports for it.
            LocalFile file = event.request.downloads.get(event.request.downloadCount - 1).getDestinationFile();
            Uri fileUri = Uri.fromFile(file);
            String mimeType = DocumentIdProvider.getInstance().getMimeType(file);
            event.request.viewIntent = new Intent(Intent.ACTION_VIEW);
            event.request.viewIntent.setDataAndType(fileUri, mimeType);
          }
          PendingIntent contentIntent = PendingIntent.getActivity(context, event.request.requestId, event.request.viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          // A single download shows its short host, while several show the count twice, so 3
          // downloads read 3/3.
          String contentInfo = event.request.downloadCount == 1
              ? event.request.downloads.get(0).getShortHost(30)
              : String.format(Locale.ENGLISH, "%d/%d", event.request.downloadCount, event.request.downloadCount);
          // The title always comes from the first download's name.
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(event.request.downloads.get(0).name).setContentIntent(contentIntent).setContentText(context.getString(R.string.download_complete)).setSubText(contentInfo).setDefaults(notificationFlags).setLights(notificationColor, 300, 400).setAutoCancel(true);
          // Posted under the request id minus 3, apart from the cancelled and failed ids.
          notificationManager.notify(event.request.getCompletedNotificationId(), builder.build());
        }
      }
    }
  }
}
