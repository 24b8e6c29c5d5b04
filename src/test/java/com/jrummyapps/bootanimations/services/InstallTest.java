/*
 * Covers the details screen, its preview players, app indexing, desc.txt parsing, and the install
 * path from the details button through ConfirmInstallActivity to BootInstallService. Each test
 * points the install directory and file name settings at a fresh temporary folder, so target is
 * where an install lands. Each test also clears the notifications recorded by
 * HostShadows.RecordingNotificationManager. Animations come from the catalog through
 * AnimationListLoader, and zip builds small archives with a desc.txt and two PNG frames for the
 * parsing tests. Services aren't run on their own: nextStartedService pulls the queued intent, and
 * the test calls onHandleIntent itself.
 */
package com.jrummyapps.bootanimations.services;

import com.jrummyapps.HostShadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Settings;
import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.bootanimations.activities.ConfirmInstallActivity;
import com.jrummyapps.bootanimations.activities.DetailsActivity;
import com.jrummyapps.bootanimations.activities.MainActivity;
import com.jrummyapps.bootanimations.exceptions.BootAnimationException;
import com.jrummyapps.bootanimations.listeners.BootAnimationClickListener;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.models.BootAnimationDesc;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;
import com.jrummyapps.bootanimations.utils.BootAnimationInstaller;
import com.jrummyapps.bootanimations.utils.BootAnimationInstaller.InstallListener;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;
import com.jrummyapps.bootanimations.utils.TextViewHolder;
import com.jrummyapps.bootanimations.widget.BootAnimationPlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.CatalogServer;

/**
 * Details, preview and install, against the catalog stand-in and the device stand-in. The install
 * target is a folder of the test's own, set through the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

  /**
   * A new folder for each test. JUnit deletes it afterwards, and the installed zip with it.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Application app;
  private File target;

  @BeforeClass
  public static void startCatalog() {
    CatalogServer.ensureStarted();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // posted is a static list shared across tests, so clearing it here keeps texts() to this
    // test's notifications.
    HostShadows.RecordingNotificationManager.posted.clear();
    target = new File(tmp.newFolder("media"), "bootanimation.zip");
    // Only the settings are pointed at the temp folder. No file exists there until a test writes
    // one, and whether it exists decides if the backup box starts ticked.
    Settings.getInstance().putString("bootanimation_install_directory", target.getParent());
    Settings.getInstance().putString("bootanimation_install_filename", target.getName());
  }

  @Test
  public void cardOpensDetailsWithMetadataAndPreview() throws Exception {
    BootAnimation animation = catalog("Red Sunset");
    download(animation); // the zip is on disk, as after a download
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = controller.get();
    // The click listener only queues an activity start. The test builds DetailsActivity from that
    // queued intent itself.
    new BootAnimationClickListener(animation).onClick(main.findViewById(android.R.id.content));
    DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    controller.pause().stop().destroy();

    RecyclerView list = (RecyclerView) details.findViewById(R.id.recyclerview);
    List<String> rows = new ArrayList<>();
    // Each row is bound into a fresh holder of view type 0 and flattened to name=value text, so
    // the list can be compared as strings.
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      TextViewHolder holder = (TextViewHolder) list.getAdapter().createViewHolder(list, 0);
      list.getAdapter().bindViewHolder(holder, i);
      rows.add(holder.findTextView(R.id.name).getText() + "=" + holder.findTextView(R.id.value).getText());
    }
    // Twelve rows are expected. Rows 5 to 7 and row 9 are not checked.
    assertEquals(12, rows.size());
    assertEquals("Name=Red Sunset", rows.get(0));
    assertEquals("Category=Nature", rows.get(1));
    assertEquals("Dimensions=480 x 800", rows.get(2));
    assertEquals("Frames per second=12", rows.get(3));
    assertEquals("Frame count=5", rows.get(4));
    assertEquals("MD5=" + animation.md5, rows.get(8));
    assertEquals("Downloads=3,100", rows.get(10));
    assertEquals("Tags=sunset, sky, red", rows.get(11));

    ViewGroup preview = (ViewGroup) details.findViewById(R.id.preview);
    BootAnimationPlayer player = (BootAnimationPlayer) preview.getChildAt(0);
    Set<Bitmap> shown = new HashSet<>();
    // Four steps of 90 ms make 360 ms. At the 12 frames per second shown in row 3, a frame lasts
    // about 83 ms, so a running player must show more than one bitmap.
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
      shown.add(((BitmapDrawable) player.getDrawable()).getBitmap());
    }
    assertTrue(shown.size() > 1); // playing

    // the details screen is indexed
    assertTrue(FirebaseUserActions.getInstance().active().toString().contains("Red Sunset"));
    Intent indexing = nextStartedService(AnimationIndexingService.class);
    // The indexed list is read at this size before the service runs, so index before is where this
    // test's entry lands.
    int before = FirebaseAppIndex.getInstance().indexed().size();
    AnimationIndexingService service = Robolectric.buildService(AnimationIndexingService.class, indexing).create().get();
    service.onHandleIntent(indexing);
    assertEquals("Red Sunset", FirebaseAppIndex.getInstance().indexed().get(before).name);
  }

  @Test
  public void detailsOfACardNotDownloadedPlayTheCatalogsGif() throws Exception {
    BootAnimation animation = catalog("Galaxy Spin");
    // With both the zip and the gif deleted, the preview has to come from the catalog's gif.
    animation.getZip().delete();
    animation.getGif().delete();
    DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
        new Intent(app, DetailsActivity.class).putExtra(DetailsActivity.EXTRA_ANIMATION, animation)).setup().get();

    ViewGroup preview = (ViewGroup) details.findViewById(R.id.preview);
    // Waits up to 400 rounds of 25 ms, 10 seconds in all, for the gif to load and be added as the
    // preview's child.
    for (int i = 0; i < 400 && preview.getChildCount() == 0; i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    ImageView player = (ImageView) preview.getChildAt(0);
    Bitmap first = ((BitmapDrawable) player.getDrawable()).getBitmap();
    boolean changed = false;
    // Up to six steps of 60 ms each. sameAs compares pixels, so a new bitmap with the same content
    // does not count as a change.
    for (int i = 0; i < 6 && !changed; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
      changed = !first.sameAs(((BitmapDrawable) player.getDrawable()).getBitmap());
    }
    assertTrue(changed);
  }

  @Test
  public void appStartIndexesOneDocumentPerKeywordRow() throws Exception {
    // The app start has queued AppIndexingService. The test pulls that intent and handles it on
    // this thread.
    Intent start = nextStartedService(AppIndexingService.class);
    int before = FirebaseAppIndex.getInstance().indexed().size();
    Robolectric.buildService(AppIndexingService.class, start).create().get().onHandleIntent(start);

    List<String> rows = new ArrayList<>();
    Scanner csv = new Scanner(app.getAssets().open("indexing_keywords.csv"), "UTF-8");
    while (csv.hasNextLine()) {
      // The first comma-separated field of each CSV line is the expected document name, in file
      // order.
      rows.add(csv.nextLine().split(",")[0]);
    }
    List<Indexable> indexed = FirebaseAppIndex.getInstance().indexed().subList(before, FirebaseAppIndex.getInstance().indexed().size());
    assertEquals(rows.size(), indexed.size());
    for (int i = 0; i < rows.size(); i++) {
      assertEquals(rows.get(i), indexed.get(i).name);
      assertEquals("DigitalDocument", indexed.get(i).type);
    }
  }

  @Test
  public void installWithBackupFromDetails() throws Exception {
    // Autofit is off, so the installed file must equal the catalog zip byte for byte, which the
    // md5 check relies on.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bootanimation_autofit", false).apply();
    // An existing target with mode rw-r----- is written first, so the test can check the backup
    // and that the old mode and owner are kept.
    zip(target, "100 200 10\np 1 0 part0\n", 100, 200);
    Files.setPosixFilePermissions(target.toPath(), PosixFilePermissions.fromString("rw-r-----"));
    // Reading unix:uid needs a POSIX file system on the machine running the test.
    Object owner = Files.getAttribute(target.toPath(), "unix:uid");
    String oldMd5 = FileUtils.getMd5(target);
    BootAnimation animation = catalog("Nexus Glow");
    animation.getZip().delete();

    runInstall(animation, true);

    assertTrue(animation.md5.equalsIgnoreCase(FileUtils.getMd5(target)));
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())));
    assertEquals(owner, Files.getAttribute(target.toPath(), "unix:uid"));
    // Exactly one backup is expected, and it holds the old file's bytes.
    File[] backups = BootAnimationUtils.getBackupDirectory().listFiles();
    assertEquals(1, backups.length);
    assertEquals(oldMd5, FileUtils.getMd5(backups[0]));
    // texts sees every recorded notification, including the earlier "downloading" one. activeText
    // sees only the one still showing.
    assertTrue(texts("Nexus Glow").contains(app.getString(R.string.downloading)));
    assertEquals(app.getString(R.string.successfully_installed), activeText("Nexus Glow"));
  }

  @Test
  public void autofitInstallsResizedToTheScreen() throws Exception {
    BootAnimation animation = catalog("Red Sunset"); // 480 x 800
    int width = DisplayUtils.getScreenWidth();
    // The height keeps the catalog's 480:800 ratio. For example, a width of 720 gives 720 × 800 /
    // 480 = 1200. The next assertion rules out a 480 px wide screen, where no resize would be
    // needed.
    int height = Math.round(width * 800 / 480f);
    assertTrue(width != 480);

    runInstall(animation, false);

    ZipFile installed = new ZipFile(target);
    BootAnimationDesc desc = BootAnimationDesc.parse(installed);
    assertEquals(width, desc.width);
    assertEquals(height, desc.height);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // Only the first file of the first part is checked, and inJustDecodeBounds reads its size
    // without decoding pixels.
    InputStream frame = installed.getInputStream(installed.getEntry(desc.frames[0].files.get(0)));
    BitmapFactory.decodeStream(frame, null, bounds);
    assertEquals(width, bounds.outWidth);
    assertEquals(height, bounds.outHeight);
    assertEquals(app.getString(R.string.successfully_installed), activeText("Red Sunset"));
  }

  @Test
  public void zipWithoutDescFromAnotherAppShowsError() throws Exception {
    // A null desc gives a zip that has frames but no desc.txt.
    File zip = zip(tmp.newFile("broken.zip"), null, 10, 10);
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
    // The manifest must route a zip VIEW intent to DetailsActivity, which is how another app opens
    // such a file.
    assertEquals(DetailsActivity.class.getName(),
        app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

    DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, view).setup().get();

    TextView error = (TextView) details.findViewById(R.id.error);
    assertTrue(error.isShown());
    assertEquals(app.getString(R.string.error_occurred), error.getText().toString());
    // On the error path the list gets no adapter.
    assertNull(((RecyclerView) details.findViewById(R.id.recyclerview)).getAdapter());
  }

  @Test
  public void fromAndParseGoodZip() throws Exception {
    // The desc line's #ff0000 comes back as #ffff0000, with full alpha added.
    File file = zip(tmp.newFile("good.zip"), "100 200 10\np 1 0 part0 #ff0000\n", 100, 200);
    BootAnimation animation = BootAnimation.from(new LocalFile(file));
    assertEquals("100 x 200", animation.getDimensions());
    // zip writes a 50 x 100 first frame and a 100 x 200 second frame, so imageCount is 2 and the
    // actualWidth of 100 does not come from the first frame.
    assertEquals(Integer.valueOf(2), animation.imageCount);
    assertEquals(Integer.valueOf(100), animation.actualWidth);
    assertEquals("#ffff0000", animation.backgroundColor);
    assertEquals("png", animation.imageSuffix);
    assertTrue(animation.isLocal());

    BootAnimationDesc desc = BootAnimationDesc.parse(new ZipFile(file));
    assertEquals(10, desc.fps);
    assertEquals('p', desc.frames[0].type);
    assertEquals("[part0/000.png, part0/001.png]", desc.frames[0].files.toString());
    // toDescText must give back the exact desc.txt text, including the trailing newline.
    assertEquals("100 200 10\np 1 0 part0 #ff0000\n", desc.toDescText());

    File parts = tmp.newFile("parts.zip"); // part1's name starts part10's
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(parts))) {
      out.putNextEntry(new ZipEntry("desc.txt"));
      out.write("10 10 1\np 1 0 part1\np 0 0 part10\n".getBytes("UTF-8"));
      out.putNextEntry(new ZipEntry("part1/000.png"));
      out.putNextEntry(new ZipEntry("part10/000.png"));
    }
    // part1 must match only entries under part1/, because a plain prefix match on the name would
    // also pick up part10/000.png.
    assertEquals("[part1/000.png]", BootAnimationDesc.parse(new ZipFile(parts)).frames[0].files.toString());
  }

  @Test
  public void installerCancelledBeforeItRunsInstallsNothingAndAnInterruptedDownloadIsFetchedAgain() throws Exception {
    BootAnimation animation = catalog("Nexus Glow");
    animation.getZip().delete();
    // cancel(false) before run means run installs nothing.
    BootAnimationInstaller cancelled = new BootAnimationInstaller.Builder(animation).setAutofit(false).build();
    cancelled.cancel(false);
    cancelled.run();
    assertFalse(target.exists());

    // the first download stops at its first progress, as when its thread is interrupted
    new BootAnimationInstaller.Builder(animation).setAutofit(false).setListener((InstallListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {InstallListener.class}, (proxy, method, args) -> {
          if (method.getName().equals("onProgress")) Thread.currentThread().interrupt();
          return null;
        })).build().runInstall();
    // Clears the interrupt flag left on the test thread, or the next install would see it at once.
    Thread.interrupted();
    assertFalse(target.exists());
    // This run must fetch the zip again instead of keeping the interrupted one, so its md5 matches
    // the catalog's.
    new BootAnimationInstaller.Builder(animation).setAutofit(false).build().runInstall();
    assertTrue(animation.md5.equalsIgnoreCase(FileUtils.getMd5(target)));
  }

  @Test
  public void previewClosesEachFrameItReads() throws Exception {
    final Set<InputStream> open = new HashSet<>();
    // Each entry stream is wrapped so that closing it removes it from open. Anything left in the
    // set after setZipFile was never closed.
    ZipFile zip = new ZipFile(zip(tmp.newFile("frames.zip"), "100 200 10\np 0 0 part0\n", 100, 200)) {
      @Override public InputStream getInputStream(ZipEntry entry) throws IOException {
        InputStream in = new FilterInputStream(super.getInputStream(entry)) {
          @Override public void close() throws IOException {
            open.remove(this);
            super.close();
          }
        };
        open.add(in);
        return in;
      }
    };
    BootAnimationPlayer player = new BootAnimationPlayer(app);
    player.setZipFile(zip); // parses desc.txt and reads the first frame
    assertEquals(Collections.emptySet(), open);
  }

  @Test
  public void fromAndParseBrokenZip() throws Exception {
    // "two" is not a number, so both the parser and BootAnimation.from must throw
    // BootAnimationException. fail() covers the case where they return.
    File file = zip(tmp.newFile("broken.zip"), "100 two 10\n", 10, 10);
    try {
      BootAnimationDesc.parse(new ZipFile(file));
      fail();
    } catch (BootAnimationException expected) {
    }
    try {
      BootAnimation.from(new LocalFile(file));
      fail();
    } catch (BootAnimationException expected) {
    }
  }

  /** Details' install button, the confirmation's Install, then the install service. */
  private void runInstall(BootAnimation animation, boolean backupTicked) {
    Intent open = new Intent(app, DetailsActivity.class).putExtra(DetailsActivity.EXTRA_ANIMATION, animation);
    DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
    details.findViewById(R.id.floating_action_button).performClick();
    // The button starts the confirmation for a result. The test builds it from that intent and
    // hands its result back to details by hand.
    ShadowActivity.IntentForResult confirmIntent = shadowOf(details).getNextStartedActivityForResult();
    ConfirmInstallActivity confirm =
        Robolectric.buildActivity(ConfirmInstallActivity.class, confirmIntent.intent).setup().get();
    CheckBox backup = (CheckBox) confirm.findViewById(R.id.checkbox);
    // The backup box starts ticked exactly when a file already sits at the target.
    assertEquals(target.exists(), backup.isChecked());
    backup.setChecked(backupTicked);
    confirm.findViewById(R.id.install).performClick();
    // receiveResult finds the pending request by its intent, so the confirm intent is passed back
    // together with the result code and data.
    shadowOf(details).receiveResult(confirmIntent.intent, shadowOf(confirm).getResultCode(),
        shadowOf(confirm).getResultIntent());

    // The result handler queues BootInstallService. Handling it on this thread means the install
    // has finished before the caller's assertions.
    Intent install = nextStartedService(BootInstallService.class);
    BootInstallService service = Robolectric.buildService(BootInstallService.class, install).create().get();
    service.onHandleIntent(install);
  }

  /**
   * Drains queued started services until it finds one of the given class. Intents before it are
   * dropped, and an empty queue fails the test.
   */
  private Intent nextStartedService(Class<?> service) {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(service.getName())) {
        return intent;
      }
    }
    throw new AssertionError(service.getSimpleName() + " was not started");
  }

  private static BootAnimation catalog(String name) {
    // Fetches the whole list from the catalog on every call and matches on the exact name.
    for (BootAnimation animation : new AnimationListLoader().fetchAnimations()) {
      if (animation.name.equals(name)) {
        return animation;
      }
    }
    throw new AssertionError(name);
  }

  private static void download(BootAnimation animation) throws Exception {
    animation.getZip().getParentFile().mkdirs();
    // Copies the catalog zip to the animation's own zip path, replacing any earlier copy, as a
    // finished download would leave it.
    try (InputStream in = new URL(animation.getZipUrl()).openStream()) {
      Files.copy(in, animation.getZip().toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** A zip with desc.txt (none when null) and two PNG frames, the second of the given size. */
  private static File zip(File file, String desc, int width, int height) throws Exception {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
    if (desc != null) {
      out.putNextEntry(new ZipEntry("desc.txt"));
      out.write(desc.getBytes("UTF-8"));
    }
    for (int i = 0; i < 2; i++) {
      // Frame 0 is half size, for example 50 x 100 for 100 x 200, and frame 1 is full size. Their
      // entries, part0/000.png and part0/001.png, are the files a desc line for part0 refers to.
      BufferedImage image = new BufferedImage(i == 0 ? width / 2 : width, i == 0 ? height / 2 : height,
          BufferedImage.TYPE_INT_RGB);
      // One red pixel at the origin, and every other pixel stays black.
      image.setRGB(0, 0, 0xff0000);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      out.putNextEntry(new ZipEntry("part0/00" + i + ".png"));
      out.write(png.toByteArray());
    }
    out.close();
    return file;
  }

  private List<String> texts(String title) {
    List<String> texts = new ArrayList<>();
    // Reads the recorded list instead of the manager's current set, which activeText uses.
    for (Notification n : HostShadows.RecordingNotificationManager.posted) {
      if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
        texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
      }
    }
    return texts;
  }

  /**
   * Fails unless exactly one notification is held, titled with this name, and then returns its
   * text.
   */
  private String activeText(String title) {
    NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    List<Notification> active = shadowOf(manager).getAllNotifications();
    assertEquals(1, active.size());
    assertEquals(title, active.get(0).extras.getString(Notification.EXTRA_TITLE));
    return String.valueOf(active.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
  }
}
