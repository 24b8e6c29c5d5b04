/*
 * Builds a boot animation zip on external storage, starts the GIF export the way the card's popup
 * menu does, then runs BootToGifService by draining its looper and the main looper. One test
 * decodes the written GIF with ImageIO and checks its frame count and size; the other presses the
 * notification's first action while progress is being reported and checks that the GIF is gone,
 * the notification removed and the source zip kept. The helpers are used in order:
 * animationOnDisk, then exportFromCardMenu, then idleService.
 */
package com.jrummyapps.bootanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.bootanimations.listeners.BootAnimationPopupListener;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.services.BootToGifService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The card menu's "Export as GIF" runs BootToGifService, which writes the GIF or stops when cancelled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // frames decoded as on a phone: the sound is no image
public class BootToGifTest {

  /**
   * Set in setUp before each test, along with the notification manager below.
   */
  private Application app;
  private NotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Granted before each test so the export can write to external storage.
    shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** A boot animation zip on disk: one looping part of {@code frames} PNG frames and its sound. */
  private static BootAnimation animationOnDisk(int frames, int width, int height) throws Exception {
    // A gradient: red grows with x, green with y, blue stays 0x40; at x=32 of 64, red is 32*255/64
    // = 127.
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    // The name includes the frame count, so the two tests write different zips.
    File zip = new File(Environment.getExternalStorageDirectory(), "anim" + frames + ".zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("desc.txt"));
      // Width, height and 10 fps, then one part read from part0 with a loop count of 0 and a pause
      // of 0.
      out.write((width + " " + height + " 10\np 0 0 part0\n").getBytes("UTF-8"));
      for (int i = 0; i < frames; i++) {
        // %03d gives 000, 001, and so on, so the frame names sort in frame order.
        out.putNextEntry(new ZipEntry(String.format("part0/%03d.png", i)));
        out.write(png.toByteArray());
      }
      // A WAV header only; the first test's count of 4 images shows this entry is not taken as a
      // frame.
      out.putNextEntry(new ZipEntry("part0/audio.wav"));
      out.write("RIFF\0\0\0\0WAVE".getBytes("UTF-8"));
    }
    return BootAnimation.from(new LocalFile(zip));
  }

  /** Taps the card's menu button and "Export as GIF"; returns the service that was started. */
  private ServiceController<BootToGifService> exportFromCardMenu(BootAnimation animation) {
    // A plain view is enough to anchor the popup.
    View button = new View(app);
    new BootAnimationPopupListener(animation).onClick(button);
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // Calls the menu's click listener with the export item, as a tap on it would.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_export_gif));
    // Robolectric records started services without running them, so the test takes the recorded
    // intent and builds the service from it.
    Intent started = GifToBootTest.startedService(BootToGifService.class);
    return Robolectric.buildService(BootToGifService.class, started).create().startCommand(0, 1);
  }

  private static void idleService(ServiceController<BootToGifService> service) {
    // The service's own looper, read from its mServiceLooper field, runs the queued export; the
    // main looper then runs what the export posted, such as notifications.
    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void exportWritesAGifOfEachImageThatAReaderReadsBack() throws Exception {
    BootAnimation animation = animationOnDisk(4, 64, 48);

    idleService(exportFromCardMenu(animation));

    File gif = animation.getGif();
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    reader.setInput(ImageIO.createImageInputStream(gif));
    // true makes the reader scan the whole stream to count the images.
    assertEquals(4, reader.getNumImages(true));
    assertEquals(64, reader.getWidth(0));
    assertEquals(48, reader.getHeight(0));
    // The first notification must carry the completion text once the export has run.
    Notification done = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(app.getString(R.string.complete), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void cancelFromTheNotificationStopsTheExportAndDeletesItsFile() throws Exception {
    // 150 frames of 480x800 make the export long enough for progress to be reported before it
    // ends, which the wait below depends on.
    BootAnimation animation = animationOnDisk(150, 480, 800);

    ServiceController<BootToGifService> service = exportFromCardMenu(animation);
    // Waits until a notification exists and reports progress above 0, so the cancel lands during
    // the export.
    GifToBootTest.waitUntil(() -> shadowOf(notifications).size() > 0
        && shadowOf(notifications).getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
    Notification progress = shadowOf(notifications).getAllNotifications().get(0);
    // The first action on the progress notification is the cancel.
    progress.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle(); // delivers the broadcast to the service
    idleService(service);

    assertFalse(animation.getGif().exists());
    assertEquals(0, shadowOf(notifications).size());
    // Cancelling removes only the GIF; the zip it was exported from stays.
    assertTrue(animation.getZip().exists());
  }
}
