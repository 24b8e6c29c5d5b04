/*
 * Drives the backups screen, its per-card popup menu and the settings screen through their views,
 * against real zip files written to disk. setUp points the install-directory preference at a
 * temporary folder so installs never touch a system path. Each test builds zips with zip(), opens
 * the activity through openBackups and waits with waitFor. This lets the background loading and
 * copying finish before anything is asserted. Results are checked on both the grid's adapter and
 * the files on disk.
 */
package com.jrummyapps.bootanimations.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.services.BootInstallService;
import com.jrummyapps.bootanimations.utils.BootAnimationInstaller;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The backups screen, its card menu and the settings screen, run as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupsActivityTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Application app;
  private BackupsActivity activity;
  private File backups;
  /**
   * The file the installer writes to, under the temporary root; created by some tests and only
   * read by others.
   */
  private File installed;

  /** A real boot animation zip: desc.txt and one PNG frame; fps makes each one different. */
  public static File zip(File file, int fps) throws Exception {
    // Creates missing parent folders, such as the backups folder, so the stream below can open the
    // file.
    file.getParentFile().mkdirs();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
    out.putNextEntry(new ZipEntry("desc.txt"));
    // Follows the boot animation desc.txt layout: width 320, height 470, the given fps, then one
    // part "p 1 0 part0" (play once, no pause, frames in folder part0). Different fps values give
    // different bytes, so byte comparisons can tell the copies apart.
    out.write(("320 470 " + fps + "\np 1 0 part0\n").getBytes(StandardCharsets.UTF_8));
    out.putNextEntry(new ZipEntry("part0/00000.png"));
    // Writes a 32 x 47 black frame as the part's only PNG.
    ImageIO.write(new BufferedImage(32, 47, BufferedImage.TYPE_INT_RGB), "png", out);
    // Closing writes the zip's central directory; without it the archive could not be read back.
    out.close();
    return file;
  }

  /**
   * Polls up to 200 times: each round sleeps 25 ms so background threads can progress, then runs
   * the tasks queued on the main looper. That gives roughly a 5 second limit.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 200 && !condition.call(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Checks the condition once more so a timeout fails the test instead of passing silently.
    assertTrue(condition.call());
  }

  /**
   * Runs before each test and stores the preferences the app reads, with commit() so they are
   * written before the activity starts.
   */
  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The folder where the test expects the backups screen to list and store backups.
    backups = new File(app.getFilesDir(), "BootAnimations/Backups");
    installed = new File(tmp.getRoot(), "system/media/bootanimation.zip");
    installed.getParentFile().mkdirs();
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("bootanimation_install_directory", installed.getParent())
        .putBoolean("bootanimation_autofit", false)
        .commit();
  }

  /**
   * Waits both for the expected item count and, when non-empty, for laid-out children, because
   * cardMenu reaches cards through getChildAt.
   */
  private GridView openBackups(int count) throws Exception {
    activity = Robolectric.setupActivity(BackupsActivity.class);
    GridView grid = (GridView) activity.findViewById(R.id.observable_grid_view);
    waitFor(() -> grid.getAdapter().getCount() == count && (count == 0 || grid.getChildCount() > 0));
    return grid;
  }

  /**
   * Opens the overflow button of the child at position, then invokes the popup's click listener
   * directly with the chosen item. Child index equals adapter position only while the grid shows
   * from its first item.
   */
  private void cardMenu(GridView grid, int position, int action) {
    grid.getChildAt(position).findViewById(R.id.imagebutton).performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(action));
  }

  @Test public void listsBackupsNewestFirst() throws Exception {
    // The timestamps are 1.4e12 and 1.5e12 ms; newer.zip has the larger one, so it must be listed
    // first.
    zip(new File(backups, "older.zip"), 24).setLastModified(1_400_000_000_000L);
    zip(new File(backups, "newer.zip"), 30).setLastModified(1_500_000_000_000L);
    GridView grid = openBackups(2);
    assertEquals("newer.zip", ((BootAnimation) grid.getAdapter().getItem(0)).name);
    assertEquals("older.zip", ((BootAnimation) grid.getAdapter().getItem(1)).name);
  }

  @Test public void buttonBacksUpTheInstalledFileOnce() throws Exception {
    zip(installed, 25);
    GridView grid = openBackups(0);
    View fab = activity.findViewById(R.id.floating_action_button);

    // With the installed file present and no backups yet, one click must produce exactly one
    // backup with identical bytes.
    fab.performClick();
    waitFor(() -> grid.getAdapter().getCount() == 1);
    File backup = new File(((BootAnimation) grid.getAdapter().getItem(0)).getPath());
    assertEquals(backups, backup.getParentFile());
    assertArrayEquals(Files.readAllBytes(installed.toPath()), Files.readAllBytes(backup.toPath()));

    // A second click on the same installed file must only show the "already exists" snackbar; the
    // folder still holds one file.
    fab.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    TextView snackbar = (TextView) activity.findViewById(R.id.snackbar_text);
    assertEquals(app.getString(R.string.the_backup_already_exists), snackbar.getText().toString());
    assertEquals(1, backups.list().length);
  }

  @Test public void deleteRemovesTheBackupFromListAndDisk() throws Exception {
    File gone = zip(new File(backups, "gone.zip"), 24);
    zip(new File(backups, "kept.zip"), 30);
    GridView grid = openBackups(2);
    // Both files get the current time as their modification time, so their order is not fixed; the
    // card is picked by name.
    int position = "gone.zip".equals(((BootAnimation) grid.getAdapter().getItem(0)).name) ? 0 : 1;

    cardMenu(grid, position, R.id.action_delete);
    waitFor(() -> grid.getAdapter().getCount() == 1);
    assertEquals("kept.zip", ((BootAnimation) grid.getAdapter().getItem(0)).name);
    assertFalse(gone.exists());
  }

  @Test public void restoringABackupInstallsItAndCopiesNoBackupAgain() throws Exception {
    File backup = zip(new File(backups, "backup.zip"), 24);
    // Holds the same bytes as the installed zip, so the installed file already has a backup.
    File current = new File(backups, "current.zip"); // the installed one, already backed up
    Files.copy(zip(installed, 30).toPath(), current.toPath());
    // The old timestamp sorts current.zip after backup.zip, which was just written, so position 0
    // is backup.zip.
    current.setLastModified(1_400_000_000_000L); // listed after backup.zip
    GridView grid = openBackups(2);

    // Empties the started-services queue so the next read returns the service that the install
    // action starts.
    shadowOf(app).clearStartedServices();
    cardMenu(grid, 0, R.id.action_install);
    Intent service = shadowOf(app).getNextStartedService();
    // Robolectric only records a started service, so the test builds and runs it itself with the
    // recorded intent.
    Robolectric.buildService(BootInstallService.class, service).create().startCommand(0, 1);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    String restored = app.getString(R.string.restore_complete);
    // The restore is complete once any posted notification's text equals the restore_complete
    // string.
    waitFor(() -> {
      for (Notification n : shadowOf(nm).getAllNotifications()) {
        if (restored.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
      }
      return false;
    });
    assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(installed.toPath()));
    // Two files still means the restore made no new backup of an install that was already backed
    // up.
    assertEquals(2, backups.list().length);
  }

  /**
   * Changes the install folder and autofit through the settings screen's own preference objects,
   * then installs with BootAnimationInstaller directly. The zip must land in the new folder and
   * nothing in the old one.
   */
  @Test public void changedInstallFolderIsWhereTheNextInstallGoes() throws Exception {
    File folder = tmp.newFolder("oem", "media");
    PreferenceFragment settings = (PreferenceFragment) Robolectric.setupActivity(SettingsActivity.class)
        .getFragmentManager().findFragmentById(android.R.id.content);
    ((EditTextPreference) settings.findPreference("bootanimation_install_directory")).setText(folder.getPath());
    ((CheckBoxPreference) settings.findPreference("bootanimation_autofit")).setChecked(false);

    File zip = zip(tmp.newFile("new.zip"), 24);
    new BootAnimationInstaller.Builder(BootAnimation.from(new com.jrummyapps.android.files.LocalFile(zip)))
        .build().runInstall();
    assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(folder, "bootanimation.zip").toPath()));
    assertFalse(installed.exists());
  }
}
