package com.jrummyapps.android.roottools.commands;

import android.text.TextUtils;

import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.util.Logger;

import java.io.File;

/**
 * Root file operations built as shell strings, with paths double-quoted through
 * RootAccess.escapePath. When a tool is missing, each method either falls back to java.io.File or
 * returns false.
 */
public class FileOps {

  /**
   * Change file or directory uid and gid.
   * <p/>
   * For example: <br><br>
   * <code>chown("root", "root", false, "/data/data/com.example/file");</code><br><br>
   * Is the same as doing the following as root:<br><br>
   * <code>chown root:root /data/data/com.example/file</code>
   *
   * @param uid     The user ID to set
   * @param gid     The group ID to set
   * @param symlink true to add the -L option
   * @param files   The files or directories to change permissions on
   * @return true if the command succeeds
   */
  public static boolean chownIds(int uid, int gid, boolean symlink, File... files) {
    // The ids are passed as decimal strings, so 1000 becomes "1000".
    return chown(Integer.toString(uid), Integer.toString(gid), symlink, files);
  }

  /**
   * Change file or directory uid and gid.
   * <p/>
   * For example: <br><br>
   * <code>chown("root", "root", false, "/data/data/com.example/file");</code><br><br>
   * Is the same as doing the following as root:<br><br>
   * <code>chown root:root /data/data/com.example/file</code>
   *
   * @param uid   The user ID to set
   * @param gid   The group ID to set
   * @param files The files or directories to change permissions on
   * @return true if the command succeeds
   */
  public static boolean chownIds(int uid, int gid, File... files) {
    return chown(Integer.toString(uid), Integer.toString(gid), false, files);
  }

  /**
   * Makes a new directory with root. If the mkdir command is not found, {@link File#mkdirs()} is used instead.
   *
   * @param directory The directory location
   * @return true if the directory was created
   */
  public static boolean mkdir(File directory) {
    // "mkdir -p" creates missing parents and succeeds if the directory already exists. The
    // File.mkdirs fallback returns false in that case.
    String mkdir = RootAccess.findCommand("mkdir");
    return mkdir == null
        ? directory.mkdirs()
        : RootAccess.execute(directory, mkdir + " -p \"" + RootAccess.escapePath(directory) + "\"").isSuccess();
  }

  /**
   * Copies a file
   *
   * @param source      The source file
   * @param destination The destination file or directory
   * @return true if the command succeeds
   */
  public static boolean copy(File source, File destination) {
    return copy(source, destination, false);
  }

  /**
   * Copies a file
   *
   * @param source      The source file
   * @param destination The destination file or directory
   * @param preserve    preserve permissions
   * @return true if the command succeeds
   */
  public static boolean copy(File source, File destination, boolean preserve) {
    boolean result = false;
    // The first tool found wins, in the order cp, cat, dd.
    String cp = RootAccess.findCommand("cp", "cat", "dd");
    // cat and dd copy only one file, so a directory source with no cp returns false without
    // running anything.
    if (cp != null && !(source.isDirectory() && !cp.endsWith("cp"))) {
      String command;

      if (cp.endsWith("cp")) {
        String options = " ";
        if (source.isDirectory()) {
          options += "-R ";
        }
        if (preserve) {
          options += "-p ";
        }
        options += "-f ";
        // Example: cp -R -p -f "/src" "/dst" for a directory with preserve set.
        command = cp + options + "\"" + RootAccess.escapePath(source) + "\" \"" + RootAccess.escapePath(destination) + "\"";
        // cp -p already keeps mode and owner, so the later chmod and chown step is skipped.
        preserve = false;
      } else if (cp.endsWith("cat")) {
        // Redirection writes to the exact destination path, so here it must name a file, not a
        // directory.
        command = cp + " \"" + RootAccess.escapePath(source) + "\" > \"" + RootAccess.escapePath(destination) + "\"";
      } else {
        command = cp + " if=\"" + RootAccess.escapePath(source) + "\" of=\"" + RootAccess.escapePath(destination) + "\"";
      }

      // Tracks whether this call did the remount, so that read-only is restored only in that case.
      boolean mountedForCopy = false;
      MountPoint mountPoint = null;
      try {
        mountPoint = MountPoint.findMountPoint(destination.getAbsolutePath());
        if (mountPoint.isReadOnly()) {
          mountedForCopy = mountPoint.remount("rw");
        }
      } catch (MountPoint.MountException ignored) {
      }

      CommandResult cr = Shell.ROOT.run(new String[] {command});

      // For cat and dd, mode and owner are copied from the source afterwards. A failure there is
      // only logged and does not change the result.
      if (cr.isSuccess() && preserve) {
        try {
          FilePermission permission = FilePermission.fromPath(source.getAbsolutePath());
          FileOps.chmod(permission.octal, new File[] {destination});
          FileOps.chownIds(permission.uid, permission.gid, false, new File[] {destination});
        } catch (Exception e) {
          Logger.log("Failed to set permission on " + destination.getPath());
        }
      }

      // The mount is restored after the copy whether or not the copy succeeded.
      if (mountedForCopy) {
        mountPoint.remount("ro");
      }
      result = cr.isSuccess();
    }
    return result;
  }

  /**
   * Kills all processes by given name
   *
   * @param processName The process name
   * @return true if the command succeeded
   */
  public static boolean killAll(final String processName) {
    // Find command if in path
    String killall = RootAccess.findCommand("killall");
    if (killall != null) {
      CommandResult result = Shell.ROOT.run(new String[] {killall + " " + processName});
      if (result.isSuccess()) return true;
    }

    // Not in path / command failed so we try to get the pid ourselves
    int processId = -1;
    String kill = RootAccess.findCommand("kill");
    if (kill != null) {
      String pidOf = RootAccess.findCommand("pidof");
      if (pidOf != null) {
        CommandResult pidofResult = Shell.ROOT.run(new String[] {pidOf + " " + processName});
        if (pidofResult.isSuccess()) {
          try {
            // The pidof output must be a single integer. Several PIDs such as "123 456" fail to
            // parse, so nothing is killed and false is returned.
            processId = Integer.parseInt(pidofResult.getOutput());
          } catch (NumberFormatException ignored) {
          }
        }
      }
      if (processId != -1) {
        // Sends SIGKILL, so the process cannot catch it or clean up.
        CommandResult killResult = Shell.ROOT.run(new String[] {kill + " -9 " + processId});
        return killResult.isSuccess();
      }
    }

    return false;
  }

  /**
   * Set a property using {@code setprop}
   *
   * @param key   The property key
   * @param value The new value
   * @return true if the command succeeded
   */
  public static boolean setProperty(String key, String value) {
    // Key and value are inserted unquoted, so each must be a single shell word.
    String command = "setprop " + key + " " + value;
    return Shell.ROOT.run(new String[] {command}).isSuccess();
  }

  /**
   * Change file or directory uid and gid.
   * <p/>
   * For example: <br><br>
   * <code>chown("root", "root", false, "/data/data/com.example/file");</code><br><br>
   * Is the same as doing the following as root:<br><br>
   * <code>chown root:root /data/data/com.example/file</code>
   *
   * @param uid       The user ID to set
   * @param gid       The group ID to set
   * @param recursive true for recursive
   * @param symlink   true to add the -L option
   * @param files     The files or directories to change permissions on
   * @return true if the command succeeds
   */
  public static boolean chown(String uid, String gid, boolean recursive, boolean symlink, File... files) {
    boolean result = false;

    String chown = RootAccess.findCommand("chown");
    // An empty files array returns false without running chown.
    if (chown != null && files.length != 0) {
      String options = " ";
      if (recursive) options += "-R ";
      if (symlink) options += "-L ";
      // With a gid, the owner is "uid:gid", for example "1000:1015". An empty or null gid gives
      // the uid alone.
      String owner = !TextUtils.isEmpty(gid) ? uid + ":" + gid : uid;
      String command = chown + options + owner;
      for (File file : files) {
        command += " \"" + RootAccess.escapePath(file) + "\"";
      }
      result = RootAccess.execute(files, command).isSuccess();
    }

    return result;
  }

  /**
   * Change file or directory uid and gid.
   * <p/>
   * For example: <br><br>
   * <code>chown("root", "root", false, "/data/data/com.example/file");</code><br><br>
   * Is the same as doing the following as root:<br><br>
   * <code>chown root:root /data/data/com.example/file</code>
   *
   * @param uid     The user ID to set
   * @param gid     The group ID to set
   * @param symlink true to add the -L option
   * @param files   The files or directories to change permissions on
   * @return true if the command succeeds
   */
  public static boolean chown(String uid, String gid, boolean symlink, File... files) {
    return chown(uid, gid, false, symlink, files);
  }

  /**
   * Change file or directory uid and gid.
   * <p/>
   * For example: <br><br>
   * <code>chown("root", "root", "/data/data/com.example/file");</code><br><br>
   * Is the same as doing the following as root:<br><br>
   * <code>chown root:root /data/data/com.example/file</code>
   *
   * @param uid   The user ID to set
   * @param gid   The group ID to set
   * @param files The files or directories to change permissions on
   * @return true if the command succeeds
   */
  public static boolean chown(String uid, String gid, File... files) {
    return chown(uid, gid, false, files);
  }

  /**
   * Change file or directory's permissions with root.
   * <p/>
   * For example: <br><br>
   * <code>chmod("755", false, "/system/priv-app/Phone.apk");</code><br><br>
   * Is the same as doing the following as root:<br><br>
   * <code>chmod 755 /system/priv-app/Phone.apk</code>
   *
   * @param mode      The mode to set
   * @param recursive true for recursive
   * @param files     The files or directories to change permissions on
   * @return true if the command succeeds
   */
  public static boolean chmod(String mode, boolean recursive, File... files) {
    boolean result = false;

    String chmod = RootAccess.findCommand("chmod");
    if (chmod != null && files.length != 0) {
      // The -R flag goes before the mode, for example "chmod -R 755".
      if (recursive) chmod += " -R";
      String command = chmod + " " + mode;
      for (File file : files) {
        command += " \"" + RootAccess.escapePath(file) + "\"";
      }
      result = RootAccess.execute(files, command).isSuccess();
    }

    return result;
  }

  /**
   * Change file or directory's permissions with root.
   * <p/>
   * For example: <br><br>
   * <code>chmod("755", "/system/priv-app/Phone.apk");</code><br><br>
   * Is the same as doing the following as root:<br><br>
   * <code>chmod 755 /system/priv-app/Phone.apk</code>
   *
   * @param mode  The mode to set
   * @param files The files or directories to change permissions on
   * @return true if the command succeeds
   */
  public static boolean chmod(String mode, File... files) {
    return chmod(mode, false, files);
  }

  /**
   * Deletes a file or directory and all contents.
   *
   * @param fileOrDirectory The file or directory
   * @return true if the command succeeds
   */
  public static boolean delete(File fileOrDirectory) {
    boolean result;

    String rm = RootAccess.findCommand("rm");
    // Without rm, deletion falls back to java.io.File and runs without root.
    if (rm == null) {
      if (fileOrDirectory.isDirectory()) {
        result = deleteRecursively(fileOrDirectory);
      } else {
        result = fileOrDirectory.delete();
      }
    } else {
      String options = " ";
      // -R is added only for directories. -f suppresses prompts and errors for missing files.
      if (fileOrDirectory.isDirectory()) options += "-R ";
      options += "-f ";
      final String command = rm + options + "\"" + RootAccess.escapePath(fileOrDirectory) + "\"";
      result = RootAccess.execute(fileOrDirectory, command).isSuccess();
    }

    return result;
  }

  /**
   * Moves a file
   *
   * @param source      The source file
   * @param destination The destination path
   * @return true if the command succeeds
   */
  public static boolean move(final File source, final File destination) {
    String mv = RootAccess.findCommand("mv");
    // Without mv, File.renameTo is used, which returns false instead of throwing on failure.
    return mv == null
        ? source.renameTo(destination)
        : RootAccess.execute(destination,
        mv + " -f \"" + RootAccess.escapePath(source) + "\" \"" + RootAccess.escapePath(destination) + "\"").isSuccess();
  }

  /**
   * Deletes depth-first, because a directory can only be deleted once it is empty. Failures on
   * children are ignored, and only the final delete of this directory decides the result.
   */
  private static boolean deleteRecursively(File directory) {
    if (directory.isDirectory()) {
      File[] fileList = directory.listFiles();
      // listFiles returns null when the directory cannot be listed, so the directory itself is
      // tried directly.
      if (fileList == null) {
        return directory.delete();
      }
      for (File child : fileList) {
        if (child.isDirectory()) {
          deleteRecursively(child);
        } else {
          child.delete();
        }
      }
    }
    return directory.delete();
  }
}
