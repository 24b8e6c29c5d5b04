/*
 * Classifies file paths against the volumes reported by VolumeManager and locates storage
 * directories from environment variables. Each is/isIn check canonicalizes the path and scans the
 * volume list for a matching type. An "is" check needs an exact path match, and an "isIn" check
 * needs the path to sit strictly below the volume root. getStorageName chains these checks to
 * choose a label. Other helpers compute free bytes from StatFs and search the PATH directories.
 */
package com.jrummyapps.android.storage;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.jrummyapps.android.storage.StorageVolume2.StorageType;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class StorageUtils extends Environment {

  /** The directories in the Linux PATH environment variable */
  public static final String[] pathDirectories =
      getEnvOrDefault("PATH", "/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin:/vendor/bin")
          .split(":");

  /**
   * @return the numbers of available bytes.
   */
  public static long getAvailableBytes(StatFs stat) {
    long availableBlocks;
    long blockSize;

    // The long getters exist from API 18 on, and older releases fall back to the int getters.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      availableBlocks = stat.getAvailableBlocksLong();
      blockSize = stat.getBlockSizeLong();
    } else {
      availableBlocks = stat.getAvailableBlocks();
      blockSize = stat.getBlockSize();
    }

    // The product is computed in long, so 1,000,000 blocks of 4096 bytes gives 4,096,000,000, a
    // value that would overflow an int.
    return availableBlocks * blockSize;
  }

  /**
   * Returns the emulated storage source directory.
   *
   * @return the emulated storage directory.
   */
  @Deprecated
  @SuppressWarnings("UnusedDeclaration")
  public static File getEmulatedStorage() {
    // No default paths are given, so this returns null when the variable is unset or names no
    // existing path.
    return findExistingStorage("EMULATED_STORAGE_SOURCE");
  }

  /**
   * Checks the PATH directories in order and returns the first match, or null if no directory
   * holds the file.
   */
  public static File findInSystemPath(String fileName) {
    File file;
    for (String path : pathDirectories) {
      file = new File(path, fileName);
      if (file.exists()) {
        return file;
      }
    }
    return null;
  }

  /**
   * Return the first existing storage path from the environment variable and/or the default values.
   */
  private static File findExistingStorage(String envName, String... defaultValues) {
    // The value may be one path or a colon-separated list, and the first existing entry wins. The
    // defaults are tried only after that, in order.
    String envValue = System.getenv(envName);

    File path;
    if (!TextUtils.isEmpty(envValue)) {
      if (envValue.contains(":")) {
        for (String value : envValue.split(":")) {
          path = new File(value);
          if (path.exists()) {
            return path;
          }
        }
      } else {
        path = new File(envValue);
        if (path.exists()) {
          return path;
        }
      }
    }

    // With no defaults, varargs passes an empty array, so this loop is skipped and the result is
    // null.
    if (defaultValues != null && defaultValues.length > 0) {
      for (String value : defaultValues) {
        path = new File(value);
        if (path.exists()) {
          return path;
        }
      }
    }

    return null;
  }

  private static String getEnvOrDefault(String key, String defaultValue) {
    String env = System.getenv(key);
    return env != null ? env : defaultValue;
  }

  /**
   * Returns whether the given path is the primary storage.
   */
  public static boolean isPrimaryStorage(File path) {
    // Canonicalizing lets a symlinked path such as /sdcard compare equal to the volume's real
    // path.
    String storagePath = canonicalize(path).getAbsolutePath();

    for (StorageVolume2 volume : VolumeManager.getInstance().getVolumes()) {
      if (volume.getType() == StorageType.PRIMARY
          && volume.getPath().equals(storagePath)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the first existing external storage directory.
   */
  @SuppressLint("SdCardPath")
  public static File getExternalStorage() {
    return findExistingStorage("EXTERNAL_STORAGE", "/sdcard");
  }


  /**
   * Returns whether the given path is a child path of the primary storage.
   */
  public static boolean isInPrimaryStorage(File path) {
    String storagePath = canonicalize(path).getAbsolutePath();

    for (StorageVolume2 volume : VolumeManager.getInstance().getVolumes()) {
      // Appending the separator keeps "/storage/emulated/0" from matching
      // "/storage/emulated/01/x", and it makes the volume root itself not count as inside.
      if (volume.getType() == StorageType.PRIMARY
          && storagePath.startsWith(volume.getPath() + File.separator)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether the given path is a <i>removable</i> storage.
   */
  public static boolean isRemovableStorage(File path) {
    String storagePath = canonicalize(path).getAbsolutePath();

    for (StorageVolume2 volume : VolumeManager.getInstance().getVolumes()) {
      if (volume.getType() == StorageType.REMOVABLE
          && volume.getPath().equals(storagePath)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether the given path is a child path of a mounted <i>removable</i> or <i>USB</i> storage.
   */
  public static boolean isInRemovableStorage(File path) {
    String storagePath = canonicalize(path).getAbsolutePath();

    for (StorageVolume2 volume : VolumeManager.getInstance().getVolumes()) {
      // Unlike isRemovableStorage, this check also requires the volume to be in the MEDIA_MOUNTED
      // state, so a path under an unmounted card or drive never matches.
      if ((volume.getType() == StorageType.REMOVABLE || volume.getType() == StorageType.USB)
          && volume.getState().equals(Environment.MEDIA_MOUNTED)
          && storagePath.startsWith(volume.getPath() + File.separator)) {

        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether the given path is a <i>USB</i> storage.
   */
  public static boolean isUsbStorage(File path) {
    String storagePath = canonicalize(path).getAbsolutePath();

    for (StorageVolume2 volume : VolumeManager.getInstance().getVolumes()) {
      if (volume.getType() == StorageType.USB
          && volume.getPath().equals(storagePath)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether the given path is a child path of a mounted <i>USB</i> storage.
   */
  public static boolean isInUsbStorage(File path) {
    String storagePath = canonicalize(path).getAbsolutePath();

    for (StorageVolume2 volume : VolumeManager.getInstance().getVolumes()) {
      if (volume.getType() == StorageType.USB
          && volume.getState().equals(Environment.MEDIA_MOUNTED)
          && storagePath.startsWith(volume.getPath() + File.separator)) {

        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether the given path lies outside of every primary, removable, USB and remote volume.
   */
  public static boolean isInternalStorage(File path) {
    String storagePath = canonicalize(path).getAbsolutePath();

    for (StorageVolume2 volume : VolumeManager.getInstance().getVolumes()) {
      switch (volume.getType()) {
        case PRIMARY:
        case REMOVABLE:
        case USB:
        case REMOTE:
          // This is a plain prefix test with no separator, so the volume root and any path that
          // starts with its string count as not internal. Volume types not listed in the switch
          // are ignored.
          if (storagePath.startsWith(volume.getPath())) {
            return false;
          }
      }
    }

    return true;
  }

  public static String getStorageName(File path) {
    String name;
    String key = null;
    // Primary is tested first, so a path that would match more than one volume type is labelled by
    // the first group that matches.
    if (isPrimaryStorage(path) || isInPrimaryStorage(path)) {
      name = "Internal Storage";
      key = "storage_internal";
    } else if (isRemovableStorage(path) || isInRemovableStorage(path)) {
      name = "SD card";
      key = "storage_sd_card";
    } else if (isUsbStorage(path) || isInUsbStorage(path)) {
      name = "USB drive";
      key = "storage_usb_drive";
    } else {
      name = "Local Storage";
    }

    // In a non-English locale, a label that has a key is replaced by the system resource of the
    // same name when one exists, where id 0 means none. "Local Storage" has no key and is never
    // translated.
    if (key != null && !Locale.getDefault().getLanguage().startsWith("en")) {
      int id = Resources.getSystem().getIdentifier(key, "string", "android");
      if (id != 0) {
        name = Resources.getSystem().getString(id);
      }
    }

    return name;
  }

  /**
   * Repeats getCanonicalFile until the absolute path stops changing. On IOException it returns the
   * input unchanged.
   */
  public static File canonicalize(File file) {
    try {
      File canonical = file.getCanonicalFile();
      if (!canonical.getAbsolutePath().equals(file.getAbsolutePath())) {
        return canonicalize(canonical);
      } else {
        return canonical;
      }
    } catch (IOException e) {
      return file;
    }
  }
}
