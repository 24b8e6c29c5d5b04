package com.jrummyapps.android.roottools;

import com.jrummyapps.android.roottools.box.BusyBox;
import com.jrummyapps.android.roottools.box.ToolBox;
import com.jrummyapps.android.roottools.box.ToyBox;
import com.jrummyapps.android.roottools.box.UtilityBox;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Root availability, binaries on the PATH and commands run as root.
 */
public class RootAccess {

  private static volatile Boolean available;

  /**
   * @return true if su runs commands. Checked once, then kept for the life of the process.
   */
  public static boolean isAvailable() {
    if (available == null) {
      available = Shell.SU.isAvailable();
    }
    return available;
  }

  /**
   * @return the path of the first binary with this name in the PATH, or the path it would have in
   * the first PATH directory when there is none.
   */
  public static String findBinary(String name) {
    List<String> binaries = findBinaries(name);
    return binaries.isEmpty() ? new File(StorageUtils.pathDirectories[0], name).getAbsolutePath() : binaries.get(0);
  }

  /**
   * @return the paths of every binary with this name in the PATH, in PATH order, each file once.
   */
  public static List<String> findBinaries(String name) {
    List<String> binaries = new ArrayList<>();
    List<String> canonicalPaths = new ArrayList<>();
    for (String directory : StorageUtils.pathDirectories) {
      File file = new File(directory, name);
      if (file.exists()) {
        String canonicalPath;
        try {
          canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
          canonicalPath = file.getAbsolutePath();
        }
        if (!canonicalPaths.contains(canonicalPath)) {
          canonicalPaths.add(canonicalPath);
          binaries.add(file.getAbsolutePath());
        }
      }
    }
    return binaries;
  }

  /**
   * @param commands the commands to look for, in order of preference
   * @return the command line of the first command found, as a binary in the PATH or an applet of
   * the utility box, or null if none is found.
   */
  public static String findCommand(String... commands) {
    UtilityBox box = getBox();
    for (String command : commands) {
      File binary = StorageUtils.findInSystemPath(command);
      if (binary != null) {
        return binary.getAbsolutePath();
      }
      if (box != null && box.hasCommand(command)) {
        return box.commandLine(command);
      }
    }
    return null;
  }

  /**
   * @return the command lines of every binary in the PATH with this name, then of every utility
   * box that has it.
   */
  public static List<String> findAllCommands(String command) {
    List<String> commands = findBinaries(command);
    for (UtilityBox box : new UtilityBox[] {BusyBox.getInstance(), ToyBox.getInstance(), ToolBox.getInstance()}) {
      if (box.canExecute() && box.hasCommand(command)) {
        commands.add(box.commandLine(command));
      }
    }
    return commands;
  }

  public static CommandResult execute(File file, String command) {
    return execute(new File[] {file}, command);
  }

  /**
   * Runs the command in the root shell (the plain shell without root). Read-only mounts holding
   * the files are remounted read-write for the command and read-only again after it.
   */
  public static CommandResult execute(File[] files, String command) {
    List<MountPoint> remounted = new ArrayList<>();
    for (File file : files) {
      MountPoint mountPoint = MountPoint.tryFindMountPoint(file.getAbsolutePath());
      if (mountPoint != null && mountPoint.isReadOnly() && mountPoint.remount("rw")) {
        remounted.add(mountPoint);
      }
    }
    CommandResult result = Shell.SHELL.run(command);
    for (MountPoint mountPoint : remounted) {
      mountPoint.remount("ro");
    }
    return result;
  }

  /**
   * @return the absolute path, escaped to go between double quotes in a shell command.
   */
  public static String escapePath(File file) {
    return file.getAbsolutePath().replaceAll("([\\\\\"$`])", "\\\\$1");
  }

  /**
   * @return the first utility box that runs (busybox, toybox, toolbox), or null if none does.
   */
  public static UtilityBox getBox() {
    for (UtilityBox box : new UtilityBox[] {BusyBox.getInstance(), ToyBox.getInstance(), ToolBox.getInstance()}) {
      if (box.canExecute()) {
        return box;
      }
    }
    return null;
  }
}
