/*
 * Parses lines of /proc/mounts into records of device, mount point, filesystem type, options, dump
 * and pass, and finds which mount holds a given path. getMountPoints reads the file directly, and
 * if that throws IOException it reads the same text through a shell cat command. Lines that do not
 * split into six fields are skipped. findMountPoint searches that list from the absolute path up
 * through its parents to "/". remount tries several mount command forms for each mount binary
 * found, and on the first success it rewrites the cached mode. The Parcel constructor reads the
 * six fields in the order writeToParcel writes them.
 */
package com.jrummyapps.android.storage;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Represents an entry in /proc/mounts.
 */
public class MountPoint implements Parcelable {


  private final String device;
  private final String mountPoint;
  private final String fsType;
  /**
   * Not final because setMode rewrites the leading mode token after a successful remount.
   */
  private String options;
  private String dump;
  private String pass;

  protected MountPoint(Parcel in) {
    device = in.readString();
    mountPoint = in.readString();
    fsType = in.readString();
    options = in.readString();
    dump = in.readString();
    pass = in.readString();
  }

  private MountPoint(String line) throws MountException {
    try {
      // Splits on runs of whitespace, so "/dev/block/sda1 /system ext4 ro,seclabel 0 0" gives
      // options "ro,seclabel". Any fields after the sixth are ignored.
      String[] fields = line.split("\\s+");
      device = fields[0];
      mountPoint = fields[1];
      fsType = fields[2];
      options = fields[3];
      dump = fields[4];
      pass = fields[5];
    } catch (Exception e) {
      throw new MountException("Error parsing line from /proc/mounts", e);
    }
  }

  /**
   * Matching is by exact string comparison against the absolute path, with no symlink resolution.
   * Throws MountException when even "/" is not listed.
   */
  public static MountPoint findMountPoint(String path) throws MountException {
    List<MountPoint> mountPoints = MountPoint.getMountPoints();

    // For "/system/app/Foo.apk" this checks "/system/app/Foo.apk", then "/system/app", then
    // "/system", and so on until an entry matches.
    String target = new File(path).getAbsolutePath();
    while (true) {
      for (MountPoint mountPoint : mountPoints) {
        if (mountPoint.getMountPoint().equals(target)) {
          return mountPoint;
        }
      }
      // The exception is thrown only after "/" itself has been checked without a match.
      if (target.equals("/")) {
        throw new MountException("Could not find mount point for '" + target + "'");
      } else {
        target = new File(target).getParent();
        // getParent returns null once no parent is left, so the walk falls back to "/" for its
        // last round.
        if (target == null) {
          target = "/";
        }
      }
    }
  }

  /**
   * Returns an empty list, never null, when both reads fail or no line parses.
   */
  public static List<MountPoint> getMountPoints() {
    List<MountPoint> mountPoints = new ArrayList<>();
    BufferedReader bufferedReader = null;

    try {
      // Read /proc/mounts directly first
      bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
      String line = bufferedReader.readLine();
      while (line != null) {
        try {
          // A malformed line is dropped on its own and the remaining lines are still read.
          mountPoints.add(new MountPoint(line));
        } catch (MountException ignored) {
        }
        line = bufferedReader.readLine();
      }
    } catch (IOException e) {
      // Fall back to reading /proc/mounts through a shell command
      CommandResult result = Shell.SHELL.run("cat /proc/mounts");
      // If the shell command fails, the list is returned holding whatever the direct read had
      // added.
      if (result.isSuccess()) {
        for (String line : result.stdout) {
          try {
            mountPoints.add(new MountPoint(line));
          } catch (MountException ignored) {
          }
        }
      }
    } finally {
      IoUtils.closeQuietly(bufferedReader);
    }

    return mountPoints;
  }

  /**
   * Same lookup as findMountPoint, but returns null instead of throwing when no mount matches.
   */
  public static MountPoint tryFindMountPoint(String path) {
    MountPoint mountPoint = null;
    try {
      mountPoint = findMountPoint(path);
    } catch (MountException ignored) {
    }
    return mountPoint;
  }

  public String getMode() {
    // The mode is the first comma-separated option, for example "rw" from "rw,relatime".
    return options.split(",")[0];
  }

  public boolean isReadOnly() {
    return getMode().equals("ro");
  }

  /**
   * For each mount binary that RootAccess.findBinaries reports, the three command forms are tried
   * in order, and the first success updates the cached mode and returns true. If every command
   * fails, the result is true only when the cached mode already equals the requested one, ignoring
   * case.
   */
  public boolean remount(String mode) {
    for (String mount : RootAccess.findBinaries("mount")) {
      String[] commands = new String[]{
          String.format("%s -o remount,%s %s", mount, mode, mountPoint),
          String.format("%s -o remount,%s %s %s", mount, mode, device, mountPoint),
          String.format("%s -o %s,remount %s", mount, mode, mountPoint)};
      for (String command : commands) {
        if (Shell.SHELL.run(command).isSuccess()) {
          setMode(mode);
          return true;
        }
      }
    }
    return getMode().equalsIgnoreCase(mode);
  }


  public String getDevice() {
    return device;
  }

  public void setMode(String mode) {
    // Replaces the first two characters of options and assumes the current mode is two letters
    // long, so "ro,seclabel" with "RW" becomes "rw,seclabel".
    options = mode.toLowerCase(Locale.ENGLISH) + options.substring(2);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getMountPoint() {
    return mountPoint;
  }

  public String getFsType() {
    return fsType;
  }

  @Override
  public String toString() {
    // Rebuilds the fields in the space-separated order of a /proc/mounts line.
    return device + " " + mountPoint + " " + fsType + " " + options + " " + dump + " " + pass;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(device);
    dest.writeString(mountPoint);
    dest.writeString(fsType);
    dest.writeString(options);
    dest.writeString(dump);
    dest.writeString(pass);
  }

  /**
   * Parcelable factory used to rebuild instances through the Parcel constructor.
   */
  public static final Creator<MountPoint> CREATOR = new Creator<MountPoint>() {
    @Override
    public MountPoint createFromParcel(Parcel source) {
      return new MountPoint(source);
    }

    @Override
    public MountPoint[] newArray(int size) {
      return new MountPoint[size];
    }
  };

  /**
   * Checked exception for lines that cannot be parsed and for paths that no mount covers.
   */
  public static class MountException extends Exception {
    public MountException(String description) {
      super(description);
    }

    public MountException(String description, Throwable cause) {
      super(description, cause);
    }
  }
}
