package com.jrummyapps.bootanimations.utils;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.permissions.PermissionRequester;
import com.jrummyapps.android.storage.StorageUtils;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.bootanimations.models.BootAnimationDesc;
import com.jrummyapps.bootanimations.quantize.GifEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turns a boot animation zip into an animated GIF on whatever thread calls `run`. It first
 * requests storage write permission when needed, then parses the animation description and feeds
 * every listed frame image, in order, to a `GifEncoder` that writes to `destFile`. Options are set
 * through the chained setters before `run`, and `cancel` may be called from another thread; the
 * flag is checked before each frame. Listener callbacks are posted to the `AppContext` handler
 * rather than made on the worker thread. Any exception is reported through `onError`, and both
 * streams are closed in the finally block.
 */
public class GifConverter implements Runnable {

  final File destFile;
  private final File sourceFile;
  GifListener listener;
  private boolean loop = true;
  /**
   * Null means the description's fps is used.
   */
  private Integer frameRate;
  private int quality;
  /**
   * Written by `cancel` from another thread and read inside the frame loop, so it is volatile.
   */
  private volatile boolean cancelled;
  /**
   * Set by the permission callback and read right after the request call returns.
   */
  boolean permissionDenied;

  public GifConverter(File sourceFile, File destFile) {
    this.sourceFile = sourceFile;
    this.destFile = destFile;
  }

  private void notifyFrame(
      final BootAnimationDesc.Frame frame,
      final int frameIndex,
      final int numFrames,
      final int overallFrame,
      final int totalFrames) {
    if (listener != null) {
      AppContext.getHandler().post(new Runnable() {
        @Override
        public void run() {
          listener.onFrame(frame, frameIndex, numFrames, overallFrame, totalFrames);
        }
      });
    }
  }

  private void notifyError(final Exception e) {
    if (listener != null) {
      AppContext.getHandler().post(new Runnable() {
        @Override
        public void run() {
          listener.onError(GifConverter.this, e);
        }
      });
    }
  }

  private void notifyFinished() {
    if (listener != null) {
      AppContext.getHandler().post(new Runnable() {
        @Override
        public void run() {
          listener.onFinished(destFile);
        }
      });
    }
  }

  private void notifyCancelled() {
    // The partial GIF is deleted on the worker thread before the cancel callback is posted, so the
    // listener never sees a half-written file.
    if (destFile.exists()) {
      destFile.delete();
    }
    if (listener != null) {
      AppContext.getHandler().post(new Runnable() {
        @Override
        public void run() {
          listener.onCancelled(GifConverter.this);
        }
      });
    }
  }

  public GifConverter setFrameRate(int frameRate) {
    this.frameRate = frameRate;
    return this;
  }

  public GifConverter setListener(GifListener listener) {
    this.listener = listener;
    return this;
  }

  public GifConverter setLoop(boolean loop) {
    this.loop = loop;
    return this;
  }

  public void cancel() {
    cancelled = true;
  }

  public GifConverter setQuality(int quality) {
    this.quality = quality;
    return this;
  }

  @Override
  public void run() {
    ZipFile zip = null;
    BufferedOutputStream bos = null;
    try {
      // The runtime permission request is made only on API 23 and above, and only for destinations
      // in primary storage.
      if (Build.VERSION.SDK_INT >= 23 && StorageUtils.isInPrimaryStorage(destFile)) {
        Log.i("BootToGif", "Requesting write permission if needed");
        PermissionRequester.getInstance().requestPermissions(new PermissionRequester.Callback() {
          @Override
          public void onRationaleRequested(PermissionRequester.RationaleRequest request, String... permissions) {
            request.proceed();
          }

          @Override
          public void onPermissionResult(PermissionRequester.Result result) {
            permissionDenied = !result.isGranted();
          }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // This exception reaches the catch block below and is reported through `onError`.
        if (permissionDenied) {
          throw new IOException("Cannot write to destination file. The user denied us permission.");
        }
      }

      zip = new ZipFile(sourceFile);
      BootAnimationDesc desc = BootAnimationDesc.parse(zip);

      bos = new BufferedOutputStream(FileUtils.openOutputStream(destFile));
      GifEncoder gifEncoder = new GifEncoder();

      gifEncoder.start(bos);
      // A frame rate, once set, replaces desc.fps as the value passed to the encoder.
      gifEncoder.setFrameRate(frameRate == null ? (float) desc.fps : frameRate.intValue());
      gifEncoder.setRepeat(loop ? 0 : 1);
      gifEncoder.setQuality(quality);

      Log.i("BootToGif", "Creating an animated GIF from " + sourceFile.getAbsolutePath());

      // The total is counted first so that each callback can report an overall position. For
      // example, parts with 30 and 20 files give 50, and the first file of the second part reports
      // an overall frame of 30.
      int totalFrames = 0;
      for (BootAnimationDesc.Frame frame : desc.frames) {
        totalFrames += frame.files.size();
      }

      int framesProcessed = 0;
      outer:
      for (BootAnimationDesc.Frame frame : desc.frames) {
        for (int i = 0, size = frame.files.size(); i < size; i++) {
          // The check runs before each frame, and `break outer` leaves both loops at once.
          if (cancelled) {
            break outer;
          }
          String file = frame.files.get(i);
          ZipEntry entry = zip.getEntry(file);
          InputStream is = zip.getInputStream(entry);
          Bitmap bitmap = BitmapFactory.decodeStream(is);
          is.close();
          gifEncoder.addFrame(bitmap);
          Log.i("BootToGif", String.format(Locale.ENGLISH, "Added frame '%s' to animated GIF (%d of %d)", file, i + 1, size));
          // The post-increment makes `overallFrame` zero-based, like `frameIndex`.
          notifyFrame(frame, i, size, framesProcessed++, totalFrames);
        }
      }

      // This is called even after a cancel, and the output is then deleted in `notifyCancelled`.
      gifEncoder.finish();

      if (cancelled) {
        notifyCancelled();
      } else {
        notifyFinished();
      }

    } catch (Exception e) {
      notifyError(e);
    } finally {
      IoUtils.closeQuietly(bos);
      IoUtils.closeQuietly(zip);
    }
  }

  public interface GifListener {

    void onFinished(File file);

    void onCancelled(GifConverter gifConverter);

    void onFrame(BootAnimationDesc.Frame frame, int frameIndex, int numFrames, int overallFrame, int totalFrames);

    void onError(GifConverter gifConverter, Throwable e);
  }
}
