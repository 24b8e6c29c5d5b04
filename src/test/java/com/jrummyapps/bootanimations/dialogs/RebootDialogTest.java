/*
 * Drives the main screen's reboot action from end to end. It clicks the reboot button, picks the
 * third choice in the dialog that opens, confirms it, and then polls a log file for the line
 * "reboot recovery". The log's length is read before any click, so only bytes written during this
 * test are searched. The activity is torn down at the end.
 */
package com.jrummyapps.bootanimations.dialogs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.bootanimations.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RebootDialogTest {

  @Test public void recoveryReachesTheDeviceReboot() throws Exception {
    String env = System.getenv("DEVICE_STAND_IN_LOG");
    // The path comes from the environment variable when it is set, and otherwise from a fixed path
    // under target.
    File log = new File(env != null ? env : "target/device-stand-in.log");
    long before = log.length();

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    activity.findViewById(R.id.action_reboot).performClick();
    // Idling the main looper runs the work the click posted, so the dialog exists before
    // getLatestDialog reads it.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView choices = dialog.getListView();
    // Position 2 is the third item in the list, and the assertion below expects it to lead to the
    // recovery reboot.
    choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    String added = "";
    // Polls up to 100 times with a 100 ms sleep each, about 10 seconds in all, because the line
    // can be written after the click returns. The string starts at the old length, so lines left
    // by earlier runs don't count.
    for (int i = 0; i < 100 && !added.contains("reboot recovery\n"); i++) {
      Thread.sleep(100);
      byte[] all = log.exists() ? Files.readAllBytes(log.toPath()) : new byte[0];
      added = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
    }
    assertTrue(added, added.contains("reboot recovery\n"));
    controller.pause().stop().destroy();
  }
}
