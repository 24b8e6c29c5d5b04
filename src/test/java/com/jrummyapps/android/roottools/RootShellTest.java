/*
 * Exercises the root file layer on real files in a temporary folder: reading an ls entry, listing
 * a folder, copying over a file while keeping its mode and owner, and starting a reboot to
 * recovery. Each test sets up files or state through java.nio, runs the command layer, and then
 * compares what that layer reports or does with what java.nio reads back. The reboot test watches
 * a device log file and only looks at text appended after the action starts.
 */
package com.jrummyapps.android.roottools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.commands.FileOps;
import com.jrummyapps.android.roottools.commands.LsCommand;
import com.jrummyapps.android.roottools.commands.LsEntry;
import com.jrummyapps.android.roottools.commands.PowerAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The root shell and file layer as install, backups and reboot use them, on the device stand-in
 * (stubs/device/bin first on the PATH).
 */
@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

  /**
   * Each test gets a fresh folder that is deleted afterwards, so the folder listing below sees
   * only that test's files.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a zip holding only desc.txt; the two files get different desc text, so a byte
   * comparison shows whether the copy happened.
   */
  private static File zip(File file, String desc) throws Exception {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
    out.putNextEntry(new ZipEntry("desc.txt"));
    out.write(desc.getBytes(StandardCharsets.UTF_8));
    out.close();
    return file;
  }

  @Test public void copyOverExistingFileAsRootKeepsModeAndOwner() throws Exception {
    File installed = zip(tmp.newFile("bootanimation.zip"), "1080 1920 30\np 1 0 part0\n");
    // rw-r----- is octal 640 (rw-=6, r--=4, ---=0), the value the permission read below must
    // report.
    Files.setPosixFilePermissions(installed.toPath(), PosixFilePermissions.fromString("rw-r-----"));
    // The owner is taken before the copy so it can be compared after chown.
    Object uid = Files.getAttribute(installed.toPath(), "unix:uid");
    File download = zip(tmp.newFile("new.zip"), "720 1280 24\np 0 0 part0\n");

    // as the installer does: old permission, copy as root, then the old mode and owner again
    FilePermission permission = new LocalFile(LsCommand.getEntry(installed.getPath())).getFilePermission();
    assertEquals("640", permission.octal);
    // Mode and owner are applied after the copy, so whatever the copy leaves is replaced by the
    // values read before it.
    assertTrue(FileOps.copy(download, installed));
    assertTrue(FileOps.chmod(permission.octal, installed));
    assertTrue(FileOps.chownIds(permission.uid, permission.gid, installed));

    assertArrayEquals(Files.readAllBytes(download.toPath()), Files.readAllBytes(installed.toPath()));
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(installed.toPath())));
    assertEquals(uid, Files.getAttribute(installed.toPath(), "unix:uid"));
  }

  @Test public void lsEntryOfRealFile() throws Exception {
    File file = tmp.newFile("my file.zip");
    // 1234 zero bytes give a known size for the entry.
    Files.write(file.toPath(), new byte[1234]);
    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r--r--"));

    LsEntry entry = LsCommand.getEntry(file.getPath());
    assertEquals("my file.zip", entry.name);
    assertEquals(file.getPath(), entry.path);
    assertEquals(1234, entry.size);
    // '-' is ls's type character for a regular file, and the permissions string is that character
    // followed by the nine mode characters.
    assertEquals('-', entry.type);
    assertEquals("-rw-r--r--", entry.permissions);
    assertFalse(entry.isDirectory);
    assertEquals(((Number) Files.getAttribute(file.toPath(), "unix:uid")).intValue(), entry.getUid());

    // listing the folder as root gives what it holds, hidden files too, not the folder itself
    tmp.newFile(".nomedia");
    // true lists as root; the trailing separator names the folder's contents.
    List<LsEntry> listed = LsCommand.listEntriesOrEmpty(true, tmp.getRoot().getPath() + File.separator);
    // The two entries are "my file.zip" and .nomedia; their order is not assumed, hence the
    // either-or check.
    assertEquals(2, listed.size());
    assertTrue(file.getPath().equals(listed.get(0).path) || file.getPath().equals(listed.get(1).path));
  }

  @Test public void rebootRecoveryReachesRebootOfTheDevice() throws Exception {
    // The log path comes from the environment when it is set, otherwise from the target folder.
    String env = System.getenv("DEVICE_STAND_IN_LOG");
    File log = new File(env != null ? env : "target/device-stand-in.log");
    // A missing log has length 0, so the slice below then starts at the first byte.
    long before = log.length();

    PowerAction.REBOOT_RECOVERY.start();

    String added = "";
    // Polls up to 100 times, 100 ms apart (about 10 seconds), instead of assuming start() has
    // finished the commands.
    for (int i = 0; i < 100 && !added.contains("reboot recovery"); i++) {
      Thread.sleep(100);
      byte[] all = log.exists() ? Files.readAllBytes(log.toPath()) : new byte[0];
      // Keeps only the bytes written since the action started, so lines from earlier runs cannot
      // satisfy the checks.
      added = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
    }
    // The appended text is the failure message, so a failed run shows what was logged.
    assertTrue(added, added.contains("setprop ctl.start pre-recovery\n"));
    assertTrue(added, added.contains("reboot recovery\n"));
  }
}
