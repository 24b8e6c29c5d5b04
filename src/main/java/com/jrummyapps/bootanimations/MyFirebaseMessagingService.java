/*
 * Turns each incoming push message's data payload into a notification. Tapping the notification
 * opens MainActivity, and the notification clears itself once tapped.
 */
package com.jrummyapps.bootanimations;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.bootanimations.activities.MainActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Resolved once, when the class loads, and shared by every notification.
   */
  private static final Uri defaultSoundUri =
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

  private PendingIntent createContentIntent() {
    Intent intent = new Intent(this, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task instead of
    // stacking a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_ONE_SHOT lets this PendingIntent fire only once.
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Only the data payload is read; a missing "title" or "message" key leaves that text null.
    Map<String, String> data = remoteMessage.getData();
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(data.get("title"))
        .setContentText(data.get("message"))
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(createContentIntent());

    NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The fixed id 0 makes each new message replace the previous notification instead of adding
    // another.
    notifyManager.notify(0, notificationBuilder.build());
  }
}
