/*
 * Robolectric tests that drive library code directly and check its results. The covered areas are
 * the bug-report email intent, file icons, file sorting, permission strings, ls parsing, root
 * listing, the root check, reflection and the average color of a bitmap. Files come from a
 * temporary folder rule, and the root check expects an su binary under a stubs/device/bin path.
 */
package com.jrummyapps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.FileRoots;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.icons.BaseFileIconProvider;
import com.jrummyapps.android.files.icons.FileIconManager;
import com.jrummyapps.android.files.sort.FileComparator;
import com.jrummyapps.android.resources.R;
import com.jrummyapps.android.roottools.checks.RootCheck;
import com.jrummyapps.android.roottools.commands.RegexLsParser;
import com.jrummyapps.android.util.BugReport;
import com.jrummyapps.android.util.Reflection;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The library calls no screen makes: bug report, file icons, file sorting, root check, reflection,
 * average colour.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

  /**
   * Each test gets a fresh folder that is deleted afterwards, so names like Backups or a.txt never
   * clash between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void bugReportHandsChooserAnEmailWithContentUris() throws Exception {
    Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@bootanimations.example", null));
    ResolveInfo mailApp = new ResolveInfo();
    mailApp.activityInfo = new ActivityInfo();
    mailApp.activityInfo.packageName = "com.example.mail";
    mailApp.activityInfo.name = "com.example.mail.Compose";
    // A mail app is registered for the mailto intent so the report has an app to target; the test
    // later checks that the email names that package.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
    Activity activity = Robolectric.setupActivity(Activity.class);

    BugReport.builder(activity).build().send();

    Intent chooser = null;
    // The chooser is polled for: up to 100 rounds of a 50 ms sleep plus draining the main looper,
    // about five seconds before assertNotNull fails.
    for (int i = 0; i < 100 && chooser == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      chooser = shadowOf(activity).getNextStartedActivity();
    }
    assertNotNull(chooser);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
    assertEquals("com.example.mail", email.getPackage());
    assertEquals("support@bootanimations.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    // Every attachment must be a content URI from the app's file provider, and one must be
    // info.txt.
    assertTrue(attachments.size() >= 1);
    for (Uri uri : attachments) {
      assertEquals("content", uri.getScheme());
      assertEquals("com.jrummy.apps.boot.animationt.fileprovider", uri.getAuthority());
    }
    assertTrue(attachments.toString(), attachments.toString().contains("info.txt"));
  }

  @Test public void fileIconsForFolderAndZip() throws Exception {
    BaseFileIconProvider provider = (BaseFileIconProvider) FileIconManager.getInstance().getProvider();
    LocalFile folder = new LocalFile(tmp.newFolder("Backups"));
    LocalFile zip = new LocalFile(tmp.newFile("bootanimation.zip"));

    // The folder and the zip must map to their own drawables and produce different icons.
    assertEquals(R.drawable.ic_folder_white_24dp, provider.getIconResId(folder));
    assertEquals(R.drawable.ic_zip_white_24dp, provider.getIconResId(zip));
    assertNotNull(provider.getIcon(folder));
    assertNotEquals(provider.getIcon(folder), provider.getIcon(zip));
    // a jar shares the zip's icon but not its color
    assertNotEquals(provider.getIcon(zip), provider.getIcon(new LocalFile(tmp.newFile("lib.jar"))));
  }

  @Test public void averageColourOfAFullyTransparentBitmapIsBlack() {
    // A new ARGB_8888 bitmap is fully transparent, and the expected average of those pixels is
    // opaque black.
    assertEquals(Color.BLACK, BootAnimationUtils.averageColor(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
  }

  @Test public void fileComparatorSortsFoldersFirstThenByName() throws Exception {
    List<LocalFile> files = new ArrayList<>(Arrays.asList(
        new LocalFile(tmp.newFile("file10.zip")), new LocalFile(tmp.newFolder("zeta")),
        new LocalFile(tmp.newFile("File2.zip")), new LocalFile(tmp.newFolder("Alpha"))));

    FileComparator.sort(files, 0, true);

    // File2.zip before file10.zip shows case is ignored and digits compare as numbers (2 < 10); a
    // plain character compare would put file10 first. Folders come before files.
    assertEquals("[Alpha, zeta, File2.zip, file10.zip]", names(files));
  }

  @Test public void reversedAndSizeSortsPermissionDigitsLsPathsAndRootListing() throws Exception {
    List<LocalFile> files = new ArrayList<>(Arrays.asList(new LocalFile(tmp.newFile("a.txt")),
        new LocalFile(tmp.newFolder("dir")), new LocalFile(tmp.newFile("b.zip"))));
    // 100000 bytes make b.zip larger than the empty a.txt, so the two size orders below can be
    // told apart.
    Files.write(files.get(2).toPath(), new byte[100000]);
    // Mode 7 with true puts the larger b.zip first; mode 4 with false below reverses the two
    // files. The folder stays first in both.
    FileComparator.sort(files, 7, true);
    assertEquals("[dir, b.zip, a.txt]", names(files));
    FileComparator.sort(files, 4, false);
    assertEquals("[dir, a.txt, b.zip]", names(files));

    // A capital T means sticky bit with others' execute off, giving leading digit 1; a capital S
    // on owner and group means setuid plus setgid (4 + 2 = 6) with execute off.
    assertEquals("1644", FilePermission.toNumeric("-rw-r--r-T"));
    assertEquals("6644", FilePermission.toNumeric("-rwSr-Sr--"));
    // The parser given true takes the full path from the end of the ls line.
    assertEquals("/data/a.txt", new RegexLsParser(true).parseLine("/data",
        "-rw-r--r-- 1 root root 5 2017-07-25 14:43 /data/a.txt").path);
    List<LocalFile> roots = Arrays.asList(FileRoots.listFiles(new LocalFile("/")));
    // The root listing must hold no duplicate entries.
    assertEquals(new HashSet<>(roots).size(), roots.size());
  }

  private static String names(List<LocalFile> files) {
    List<String> names = new ArrayList<>();
    for (LocalFile file : files) names.add(file.getName());
    return names.toString();
  }

  @Test public void rootCheckOnTheDeviceReportsRoot() {
    RootCheck check = RootCheck.performCheck();

    assertTrue(check.hasShell);
    assertTrue(check.suCheck.exists);
    // The assertion message is the path found, so a failure shows where su was found instead.
    assertTrue(check.suCheck.binary.absolutePath, check.suCheck.binary.absolutePath.endsWith("stubs/device/bin/su"));
    assertNotNull(check.suCheck.version);
    assertNotEquals(0, check.accessLevel);
  }

  @Test public void reflectionWithANullArgumentGivesNull() {
    // Both calls pass a single null argument and must return null rather than throw.
    assertNull(Reflection.invokeMethod("text", "concat", (Object) null));
    assertNull(Reflection.invokeStaticMethod("java.lang.String", "valueOf", (Object) null));
  }
}
