/*
 * Runs the messaging service once with a push intent that carries "title" and "message" extras,
 * then checks the notification it posted. The notification's title and text must match those
 * extras. Firing the notification's content intent must start MainActivity.
 */
package com.jrummyapps.bootanimations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jrummyapps.bootanimations.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

  @Test
  public void pushMessagePostsNotificationThatOpensTheApp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
        .putExtra("title", "New boot animations")
        .putExtra("message", "20 animations were added");

    // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start id
    // 1, so the push is handled synchronously before the asserts.
    Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Reads the notification posted under id 0, so the test expects the service to post with that
    // id.
    Notification notification = shadowOf(nm).getNotification(0);
    assertEquals("New boot animations", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("20 animations were added", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // Fires the PendingIntent; the resulting activity start is recorded on the application, which
    // is why the check below reads it from app rather than from the service.
    notification.contentIntent.send();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
  }
}
