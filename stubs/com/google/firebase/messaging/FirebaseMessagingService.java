/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (push messaging cannot be had here): a service
 * that takes a push message delivered as an intent with the action "com.google.firebase.MESSAGING_EVENT" (its data
 * as string extras) and hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  /**
   * Called for each push message received.
   */
  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
