/*
 * Static helpers for a boot animation app: they decide where a boot animation zip is installed and
 * where backups go, mostly from Settings values with fallbacks. They check whether the installed
 * zip already has a backup by comparing size and MD5. They also start downloads that open
 * DetailsActivity, and compute average bitmap colors. The indexing keywords CSV and the detected
 * install method are each cached in a static field after the first successful call.
 */
package com.jrummyapps.bootanimations.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.files.FileUtils;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Settings;
import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.util.HashUtils;
import com.jrummyapps.android.util.PackageHelper;
import com.jrummyapps.bootanimations.activities.DetailsActivity;
import com.jrummyapps.bootanimations.models.BootAnimation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class BootAnimationUtils {

  /**
   * Calculate the average color of a bitmap
   *
   * @param bitmap Bitmap to get the color from
   * @return The average color of the bitmap
   */
  public static int averageColor(Bitmap bitmap) {
    // Alpha is fixed at 255, so the result is always opaque even for a mostly transparent bitmap.
    int[] rgb = averageRgb(bitmap);
    return Color.argb(255, rgb[0], rgb[1], rgb[2]);
  }

  /**
   * If either the directory or the filename setting is set, the unset one falls back to its part
   * of /system/media/bootanimation.zip; for example, a filename of custom.zip alone gives
   * /system/media/custom.zip. Otherwise every path in BOOT_ANIMATION_PATHS is checked and the last
   * one that exists wins, and with none existing the default path is returned anyway.
   */
  public static LocalFile getInstallFile() {
    String directory = Settings.getInstance().getString("bootanimation_install_directory");
    String filename = Settings.getInstance().getString("bootanimation_install_filename");
    LocalFile installFile = new LocalFile("/system/media/bootanimation.zip");

    if (directory != null || filename != null) {
      if (directory == null) {
        directory = installFile.getParent();
      }
      if (filename == null) {
        filename = installFile.getName();
      }
      installFile = new LocalFile(directory, filename);
    } else {
      for (String path : BootAnimationPaths.BOOT_ANIMATION_PATHS) {
        LocalFile bootAnimation = new LocalFile(path);
        if (bootAnimation.exists()) {
          installFile = bootAnimation;
        }
      }
    }

    return installFile;
  }

  /**
   * Joins the first column of each CSV row, each followed by one space, so rows "a,x" and "b" give
   * "a b " with a trailing space; rows whose first column is empty are skipped.
   */
  public static String getKeywords(Context context) {
    String keywords = "";
    ArrayList<String[]> indexingKeywords = loadIndexingKeywords(context);
    if (!indexingKeywords.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (String[] row : indexingKeywords) {
        if (!TextUtils.isEmpty(row[0])) {
          sb.append(row[0]).append(" ");
        }
      }
      keywords = sb.toString();
    }

    return keywords;
  }

  /**
   * Moves the current backup folder to destination/BootAnimations/Backups and records destination
   * as the new base, so later getBackupDirectory calls resolve there; nothing happens when both
   * already name the same folder.
   */
  public static void backupInstallFile(LocalFile destination) {
    LocalFile currentBackups = getBackupDirectory();
    LocalFile backup = new LocalFile(destination, "BootAnimations/Backups");
    if (!currentBackups.equals(backup)) {
      FileUtils.move(currentBackups, backup);
      Settings.getInstance().putString("bootanimation_backup_directory", destination.absolutePath);
    }
  }

  /**
   * The directory is created first so the download has a place to write; the intent carries the
   * animation so viewing the download opens its details screen.
   */
  public static void downloadBootAnimation(BootAnimation bootAnimation) {
    LocalFile destDirectory = bootAnimation.getDownloadDir();
    if (!destDirectory.exists()) {
      destDirectory.mkdirs();
    }

    Intent intent = new Intent(AppContext.getContext(), DetailsActivity.class);
    intent.putExtra(DetailsActivity.EXTRA_ANIMATION, bootAnimation);

    new Download.DownloadBuilder(bootAnimation.getZipUrl())
        .setName(bootAnimation.name)
        .setDestinationFile(bootAnimation.getZip())
        .build()
        .toRequestBuilder()
        .setNotificationVisibility(1)
        .setViewIntent(intent)
        .build()
        .start(AppContext.getContext());
  }

  public static LocalFile getBackupDirectory() {
    String defaultBackupDir = AppContext.getContext().getFilesDir().getAbsolutePath();
    // Without a saved setting, backups live under the app's private files directory; the folder is
    // created on demand so callers can list it straight away.
    String backupDir = Settings.getInstance().getString("bootanimation_backup_directory", defaultBackupDir);
    LocalFile backups = new LocalFile(backupDir, "BootAnimations/Backups");
    if (!backups.isDirectory()) {
      FileUtils.ensureDirectory(backups);
    }
    return backups;
  }

  /**
   * For a local animation, returns the name of the cached animation with the same MD5; otherwise,
   * or when no cache is loaded, the animation's own name is returned.
   */
  public static String getMatchingName(BootAnimation bootAnimation) {
    ArrayList<BootAnimation> animations = AnimationListLoader.getCachedAnimations();
    if (animations != null && bootAnimation.isLocal()) {
      for (BootAnimation anim : animations) {
        if (TextUtils.equals(anim.md5, bootAnimation.md5)) {
          return anim.name;
        }
      }
    }
    return bootAnimation.name;
  }

  /**
   * Load the indexing keywords from the bundled CSV file and cache them.
   *
   * @param context A Context
   * @return A list of keywords
   */
  public static ArrayList<String[]> loadIndexingKeywords(Context context) {

    // A failed asset open returns an empty list without caching it, so the next call tries again.
    if (indexingKeywords != null) {
      return indexingKeywords;
    }

    InputStream inputStream;
    try {
      inputStream = context.getResources().getAssets().open("indexing_keywords.csv");
    } catch (IOException e) {
      e.printStackTrace();
      return new ArrayList<>();
    }

    final ArrayList<String[]> indexingKeywords = new ArrayList<>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // A blank line becomes a row holding one empty string, which getKeywords then skips.
        String[] row = line.split(",");
        indexingKeywords.add(row);
      }
    } catch (IOException e) {
      Log.e("", "Error in reading CSV file: " + e);
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        Log.e("", "Error while closing input stream: " + e);
      }
    }

    BootAnimationUtils.indexingKeywords = indexingKeywords;
    return indexingKeywords;
  }

  public static int[] averageRgb(Bitmap bitmap) {

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Example: a 2x1 bitmap with one 0xFFFF0000 pixel and one pixel of exactly 0 gives size 1 and
    // r 255, so the result is {255, 0, 0}. Only the value 0 is left out, and the division
    // truncates.
    int size = width * height;
    int[] colors = new int[size];
    bitmap.getPixels(colors, 0, width, 0, 0, width, height);

    // transparent pixels are left out of the average
    int r = 0, g = 0, b = 0;
    for (int color : colors) {
      if (color == 0) {
        size--;
      } else {
        r += Color.red(color);
        g += Color.green(color);
        b += Color.blue(color);
      }
    }

    // With no pixel left to count, the average is black.
    return size == 0 ? new int[] { 0, 0, 0 } : new int[] { r / size, g / size, b / size };
  }

  /**
   * Lengths are compared first so an MD5 is computed only for files whose sizes already match.
   */
  public static boolean isBackupPresent() {
    LocalFile installed = getInstallFile();
    LocalFile[] backups = getBackupDirectory().listLocalFiles();
    if (backups != null) {
      for (LocalFile backup : backups) {
        if (backup.length() == installed.length()
            && TextUtils.equals(HashUtils.getMd5(backup), HashUtils.getMd5(installed))) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns false when no zip is installed or an identical backup exists. Otherwise it returns
   * true only while fewer than five backups are stored, or when the folder cannot be listed.
   */
  public static boolean shouldBackup() {
    LocalFile installFile = getInstallFile();
    if (!installFile.exists()) {
      return false;
    }

    LocalFile[] backups = getBackupDirectory().listLocalFiles();
    if (backups != null) {
      for (LocalFile backup : backups) {
        if (backup.length() == installFile.length()
            && TextUtils.equals(HashUtils.getMd5(backup), HashUtils.getMd5(installFile))) {
          return false;
        }
      }
      // The file has not been backed up
      // return if there are fewer than 5 backups
      return backups.length < 5;
    }
    return true;
  }

  /**
   * A saved method wins; detectInstallMethod is still evaluated as the default argument, but its
   * answer is cached.
   */
  public static String getInstallMethod() {
    return Settings.getInstance()
        .getString("bootanimation_install_method", detectInstallMethod());
  }

  private static String installMethod;

  /**
   * Chooses cyanogenmod only when the CyanogenMod themes provider package is installed and root is
   * unavailable, and system otherwise; the answer is kept for the rest of the process.
   */
  public static String detectInstallMethod() {
    if (installMethod == null) {
      if (PackageHelper.isPackageInstalled("org.cyanogenmod.themes.provider")
          && !RootAccess.isAvailable()) {
        installMethod = "cyanogenmod";
      } else {
        installMethod = "system";
      }
    }
    return installMethod;
  }

  public static int getConfirmMessageRes() {
    int resId;
    // Detection never produces flashable, so that case comes only from the saved setting; any
    // other value gets the zip message.
    switch (BootAnimationUtils.getInstallMethod()) {
      case "cyanogenmod":
        resId = R.string.confirm_install_boot_animation_apk;
        break;
      case "flashable":
        resId = R.string.confirm_install_boot_animation_flashable;
        break;
      default:
        resId = R.string.confirm_install_boot_animation_zip;
        break;
    }
    return resId;
  }

  private static ArrayList<String[]> indexingKeywords;

  private static final Random random = new Random();

  public static int nextRandomId() {
    // The bound is exclusive, so ids range from 0 to Integer.MAX_VALUE - 1 and are never negative.
    return random.nextInt(Integer.MAX_VALUE);
  }
}
