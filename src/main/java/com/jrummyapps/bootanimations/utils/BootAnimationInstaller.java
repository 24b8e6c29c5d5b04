/*
 * Installs a boot animation in three stages that `runInstall` runs in order on a background
 * thread: an optional parse of the install file, a download of the archive for the current mode,
 * and then the install itself. The install step either copies the archive onto the install file
 * with root file operations, optionally resized to the screen width first, or posts a notification
 * that opens a downloaded APK or recovery zip. The install mode chooses the target file and the
 * download URL through two matching switches, so those switches must stay in step. Progress and
 * outcomes go to an optional `InstallListener`, and any exception ends the run and is reported
 * through `onError`. The static `install` method instead hands the animation to
 * `BootInstallService`.
 */
package com.jrummyapps.bootanimations.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Settings;
import com.jrummyapps.android.roottools.commands.FileOps;
import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.HttpRequests;
import com.jrummyapps.android.util.IntentUtils;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.android.util.PackageHelper;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.services.BootInstallService;
import com.jrummyapps.bootanimations.tasks.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A worker task that handles the installation process for a boot animation.
 */
public class BootAnimationInstaller extends BackgroundTask<Void> {

  private final BootAnimation animation;
  /**
   * The file on the device that `copyToPartition` writes. It is also the file that
   * `parseLocalAnimation` reads when parsing is on.
   */
  private final LocalFile file;
  private final InstallListener listener;
  /**
   * "cyanogenmod" and "flashable" select the notification paths. Every other value, including
   * "auto", "system" and unknown strings, falls through to copying onto the partition.
   */
  private final String installMode;
  private final boolean parse;
  private final boolean autofit;
  /**
   * The last percentage reported, so the listener is only called when the whole-number percentage
   * changes.
   */
  private int progress;


  private BootAnimationInstaller(Builder builder) {
    animation = builder.animation;
    parse = builder.parse;
    installMode = builder.mode;
    file = builder.file;
    listener = builder.listener;
    autofit = builder.autofit;
  }

  /**
   * Runs before the download and copy steps, so the install file is read while it still holds its
   * current contents. The listener receives both the requested animation and the parsed one.
   */
  private void parseLocalAnimation() {
    if (parse) {
      BootAnimation parsed = new ImportAnimationTask(file).importFile();
      if (listener != null) {
        listener.onParsed(animation, parsed);
      }
    }
  }

  /**
   * When the task has been cancelled, nothing is installed and the listener gets
   * `onAlreadyInstalled` instead of `onInstalled`.
   */
  private void install() throws IOException {
    if (!isCancelled()) {
      switch (installMode) {
        case "cyanogenmod":
          showApkNotification();
          break;
        case "flashable":
          showRecoveryNotification();
          break;
        case "auto":
        case "system":
        default:
          copyToPartition();
          break;
      }
      if (listener != null) {
        listener.onInstalled(animation);
      }
    } else {
      if (listener != null) {
        listener.onAlreadyInstalled(animation);
      }
    }
  }

  /**
   * Starts the install service for the given animation.
   *
   * @param animation The animation to install.
   */
  public static void install(Context context, BootAnimation animation, boolean parseAnimation) {
    Intent install = new Intent(context, BootInstallService.class);
    install.putExtra(BootInstallService.BOOT_ANIMATION_KEY, animation);
    // The parse flag travels to the service under its `CREATE_BACKUP_KEY` extra.
    install.putExtra(BootInstallService.CREATE_BACKUP_KEY, parseAnimation);
    context.startService(install);
  }

  /**
   * An existing target file is taken as complete, and no request is made. The download is written
   * to a ".part" file beside it and renamed into place once whole, so an interrupted download
   * leaves no target file behind.
   */
  private void downloadZip() throws IOException {
    final LocalFile targetFile = getTargetFile();
    // An existing target is taken as complete, and no request is made.
    if (targetFile.exists()) {
      return;
    }

    if (!targetFile.getParentLocalFile().exists()) {
      targetFile.getParentLocalFile().mkdirs();
    }

    String zipUrl = getZipUrl();
    Request request = new Request.Builder().url(zipUrl).build();
    ResponseBody responseBody = HttpRequests.execute(request).body();
    // This may be -1 when the server sends no length, which the progress calculation below
    // handles.
    long fileSize = responseBody.contentLength();
    Source source = responseBody.source();
    LocalFile tempFile = new LocalFile(targetFile.absolutePath + ".part");
    BufferedSink sink = Okio.buffer(Okio.sink(tempFile));
    Buffer sinkBuffer = sink.buffer();

    long progressBytes = 0;
    long bytesRead;
    final int BUFFER_SIZE = 8192;

    try {
      while ((bytesRead = source.read(sinkBuffer, BUFFER_SIZE)) != -1) {
        // Each read appends up to 8192 bytes to the sink's buffer, and this writes out the full
        // segments right away, so memory use stays bounded on large files.
        sink.emitCompleteSegments();
        progressBytes += bytesRead;
        // The multiply is done in long to avoid int overflow on large files. For example, 2,097,152
        // of 4,194,304 bytes gives 50. An unknown length (-1) reports no progress.
        int progress = fileSize > 0 ? (int) ((progressBytes * 100) / fileSize) : 0;
        if (this.progress != progress) {
          this.progress = progress;
          if (listener != null) {
            listener.onProgress(animation, progress);
          }
        }
      }
      // Writes the last partial segment before closing, so the ".part" file is complete before it
      // is renamed.
      sink.flush();
    } finally {
      IoUtils.closeQuietly(sink);
      IoUtils.closeQuietly(source);
    }
    // Reached only when the loop ended without an exception, so a failed download never renames a
    // partial file into place.
    if (!tempFile.renameTo(targetFile)) {
      throw new IOException("Error renaming " + tempFile + " to " + targetFile);
    }
  }

  private void copyToPartition() throws IOException {
    LocalFile zipFile;
    // With autofit on, `resizeAnimation` may return the original zip when no resize is needed or
    // the resize fails.
    if (autofit) {
      zipFile = resizeAnimation();
    } else {
      zipFile = getTargetFile();
    }
    if (listener != null) {
      listener.onInstalling(animation);
    }
    FilePermission permission = null;
    // The permissions of the file being replaced are captured before the copy, so the new file
    // keeps the same mode and owner.
    if (file.exists()) {
      permission = file.getFilePermission();
    }
    boolean success = FileOps.copy(zipFile, file);
    if (!success) {
      throw new IOException("Error copying " + zipFile + " to " + file);
    } else if (permission != null) {
      FileOps.chmod(permission.octal, new File[]{file});
      FileOps.chownIds(permission.uid, permission.gid, new File[]{file});
    } else {
      // A file that did not exist before gets mode 0644 owned by root:root.
      FileOps.chmod("0644", new File[]{file});
      FileOps.chown("root", "root", new File[]{file});
    }
  }

  private void showApkNotification() {
    if (listener != null) {
      listener.onInstalling(animation);
    }

    Intent install = new Intent(Intent.ACTION_VIEW);
    // Opens the downloaded APK from the target file with the package-archive MIME type.
    install.setDataAndType(Uri.fromFile(getTargetFile()), "application/vnd.android.package-archive");

    Bitmap largeIcon = null;
    try {
      // If the name lookup fails, `largeIcon` stays null and the notification is built without a
      // large icon.
      largeIcon = com.d.a.b_2.a(AppContext.getContext())
          .a(AppContext.getContext().getPackageName());
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    NotificationManager notificationManager = (NotificationManager) AppContext.getContext()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // The id comes from `nextRandomId` rather than a fixed value.
    int id = BootAnimationUtils.nextRandomId();
    PendingIntent installIntent = PendingIntent.getActivity(AppContext.getContext(), 0, install, 0);
    notificationManager.notify(id,
        new NotificationCompat.Builder(AppContext.getContext()).setSmallIcon(R.drawable.stat_boot_animation)
            .setLargeIcon(largeIcon).setContentIntent(installIntent)
            .setContentTitle(animation.name)
            .setContentText(AppContext.getContext().getString(R.string.install_the_apk_file)).setDefaults(0).setPriority(2)
            .setAutoCancel(true).build()
    );
  }

  private void showRecoveryNotification(){
    if (listener != null) {
      listener.onInstalling(animation);
    }

    // Stays true unless at least one package in the list below is installed. In that case the
    // notification opens the downloaded zip; otherwise it opens a store page instead.
    boolean compatibleInstallerNotFound = true;
    String[] compatibleInstallerPackageNames = {
            "com.example.flashify",
            "com.example.rommanager",
            "com.example.apps.rom.installer",
            "com.example.liberty.toolbox",
            "com.example.liberty.toolboxpro"};
    for (String compatibleInstallerPackageName : compatibleInstallerPackageNames) {
      if (PackageHelper.isPackageInstalled(compatibleInstallerPackageName)) {
        compatibleInstallerNotFound = false;
        break;
      }
    }
    Intent install;
    if (compatibleInstallerNotFound) {
      install = IntentUtils.getPlayStoreIntent("com.example.apps.rom.installer");
    } else {
      install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(Uri.fromFile(getTargetFile()), "application/zip");
    }

    Bitmap largeIcon = null;
    try {
      largeIcon = com.d.a.b_2.a(AppContext.getContext())
              .a(AppContext.getContext().getPackageName());
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    NotificationManager notificationManager = (NotificationManager) AppContext.getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    int id = BootAnimationUtils.nextRandomId();
    PendingIntent installIntent = PendingIntent.getActivity(AppContext.getContext(), 0, install, 0);
    notificationManager.notify(id,
            new NotificationCompat.Builder(AppContext.getContext()).setSmallIcon(R.drawable.stat_boot_animation)
                    .setLargeIcon(largeIcon).setContentIntent(installIntent)
                    .setContentTitle(animation.name)
                    .setContentText(AppContext.getContext().getString(R.string.install_in_recovery)).setDefaults(0).setPriority(2)
                    .setAutoCancel(true).build()
    );
  }

  /**
   * Scales the animation to the screen width and keeps its aspect ratio. For example, a 720x1280
   * animation on a 1080-wide screen gives a ratio of 0.5625 and a height of round(1080 / 0.5625) =
   * 1920.
   */
  private LocalFile resizeAnimation() {
    double animRatio = 1d * animation.width / animation.height;
    int deviceWidth = DisplayUtils.getScreenWidth();
    int resizeWidth = deviceWidth;
    int resizeHeight = (int) Math.round(resizeWidth / animRatio);

    LocalFile zipFile = getTargetFile();
    LocalFile resizedFile = zipFile;
    // When the size already matches, the original zip is returned and no repack is done.
    if (animation.width != resizeWidth
        || animation.height != resizeHeight) {
      try {
        String resizedName = FileUtils.getNameWithoutExtension(zipFile) + "-resized.zip";
        resizedFile = new LocalFile(zipFile.getParent(), resizedName);
        // A "-resized.zip" file left in the same folder by an earlier run is reused without
        // checking which size it holds.
        if (resizedFile.exists()) {
          Log.i("BootAnimations", "Using previously resized boot animation: '" + resizedFile.absolutePath + "'");
        } else {
          if(listener != null){
            listener.onResizeStarted(animation);
          }
          Log.i("BootAnimations", String.format(Locale.US, "Resizing from %dx%d to %dx%d",
              animation.width, animation.height, resizeWidth, resizeHeight));
          RepackAnimationTask resizeTask = new RepackAnimationTask.Builder(zipFile, resizedFile)
              .setAnimation(animation)
              .setWidth(resizeWidth)
              .setHeight(resizeHeight)
              .build();
          resizeTask.repack();
        }
      } catch (Exception e) {
        // If resizing fails, the original animation is used.
        Log.e("BootAnimations", "Failed to resize the boot animation", e);
        Crashlytics.logException(e);
        // If resizing fails, the original zip is used, so the install goes ahead at the original
        // size.
        resizedFile = zipFile;
      }
    }
    return resizedFile;
  }

  /**
   * The order matters: parsing reads the install file before the copy overwrites it, and the
   * install step reads the file that the download produced. An exception in any stage skips the
   * later ones.
   */
  public Void runInstall() {
    try {
      parseLocalAnimation();
      downloadZip();
      install();
    } catch (Exception e) {
      if (listener != null) {
        listener.onError(animation, e);
      }
    }
    return null;
  }

  /**
   * These cases must match those in `getZipUrl` and `install`, so that the file downloaded is the
   * one installed.
   */
  public LocalFile getTargetFile() {
    LocalFile targetFile;
    switch (installMode) {
      case "cyanogenmod":
        targetFile = animation.getApk();
        break;
      case "flashable":
        targetFile = animation.getFlashableZip();
        break;
      case "auto":
      case "system":
      default:
        targetFile = animation.getZip();
        break;
    }
    return targetFile;
  }

  public String getZipUrl() {
    String zipUrl;
    switch (installMode) {
      case "cyanogenmod":
        zipUrl = animation.getThemeApkUrl();
        break;
      case "flashable":
        zipUrl = animation.getUpdateZipUrl();
        break;
      case "auto":
      case "system":
      default:
        zipUrl = animation.getZipUrl();
        break;
    }
    return zipUrl;
  }

  @Override
  public Void doInBackground() {
    return runInstall();
  }

  public interface InstallListener {

    void onParsed(BootAnimation original, BootAnimation parsed);

    void onAlreadyInstalled(BootAnimation animation);

    void onProgress(BootAnimation animation, int progress);

    void onResizeStarted(BootAnimation animation);

    void onInstalling(BootAnimation animation);

    void onInstalled(BootAnimation animation);

    void onError(BootAnimation animation, Exception exception);
  }

  /**
   * The constructor fills in defaults: "system" mode for local animations and the configured
   * method for others, the file from `getInstallFile`, and autofit from the
   * "bootanimation_autofit" setting, which defaults to true. Parsing defaults to false, and any
   * setter called afterwards overrides these defaults.
   */
  public static final class Builder {

    private final BootAnimation animation;
    private String mode;
    private boolean parse;
    private boolean autofit;
    private LocalFile file;
    private InstallListener listener;

    public Builder(BootAnimation animation) {
      this.animation = animation;
      if (animation.isLocal()) {
        setMode("system");
      } else {
        setMode(BootAnimationUtils.getInstallMethod());
      }
      setFile(BootAnimationUtils.getInstallFile());
      setAutofit(Settings.getInstance().getBoolean("bootanimation_autofit", true));
    }

    public Builder setFile(LocalFile file) {
      this.file = file;
      return this;
    }

    public Builder setListener(InstallListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder setMode(String mode) {
      this.mode = mode;
      return this;
    }

    public Builder setParse(boolean parseAnimation) {
      parse = parseAnimation;
      return this;
    }

    public BootAnimationInstaller build() {
      return new BootAnimationInstaller(this);
    }

    public Builder setAutofit(boolean autofit) {
      this.autofit = autofit;
      return this;
    }
  }


}
