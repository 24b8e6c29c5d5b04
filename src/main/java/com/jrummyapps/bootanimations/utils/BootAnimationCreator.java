/*
 * Converts a decoded GIF into a boot animation zip on the calling thread. run() first encodes
 * every frame as PNG in memory, scaled to the GIF's size or to the screen. It then writes desc.txt
 * and the frames as stored zip entries under part0. The listener gets progress for both passes,
 * then either onComplete or onError, and on error the partial file is deleted. start() does not
 * build a creator itself; it passes the same inputs to GifToBootService as intent extras.
 */
package com.jrummyapps.bootanimations.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.bootanimations.models.BootAnimationDesc;
import com.jrummyapps.bootanimations.services.GifToBootService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Turns a decoded GIF into a boot animation zip: one looping part of PNG frames and a desc.txt.
 * Entries are stored uncompressed, as the boot animation player reads them.
 */
public class BootAnimationCreator implements Runnable {

  private final GifDrawable gif;
  private final File destFile;
  /**
   * Default of 100 ms per frame, which gives 10 fps in desc.txt.
   */
  private int frameDelay = 100;
  private int partOffset;
  private boolean stretchToScreen;
  private CreatorListener listener;

  public BootAnimationCreator(GifDrawable gif, File destFile) {
    this.gif = gif;
    this.destFile = destFile;
  }

  /**
   * Hands the job to {@link GifToBootService}.
   */
  public static void start(Context context, LocalFile gifFile, LocalFile destFile, int fps, int delay,
                           boolean fitToScreen) {
    // The files are cast to Parcelable so putExtra stores them as parcels; the service reads them
    // back under the same keys.
    Intent intent = new Intent(context, GifToBootService.class);
    intent.putExtra(GifToBootService.GIF_FILE_KEY, (Parcelable) gifFile);
    intent.putExtra(GifToBootService.DEST_FILE_KEY, (Parcelable) destFile);
    intent.putExtra(GifToBootService.FPS_KEY, fps);
    intent.putExtra(GifToBootService.DELAY_KEY, delay);
    intent.putExtra(GifToBootService.FIT_TO_SCREEN_KEY, fitToScreen);
    context.startService(intent);
  }

  /**
   * Milliseconds each frame is shown; desc.txt gets the matching frames per second.
   */
  public BootAnimationCreator setFrameDelay(int frameDelay) {
    this.frameDelay = frameDelay;
    return this;
  }

  /**
   * Frames to wait after the part before it plays again (the pause column of desc.txt).
   */
  public BootAnimationCreator setPartOffset(int partOffset) {
    this.partOffset = partOffset;
    return this;
  }

  public BootAnimationCreator setStretchToScreen(boolean stretchToScreen) {
    this.stretchToScreen = stretchToScreen;
    return this;
  }

  public BootAnimationCreator setListener(CreatorListener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public void run() {
    try {
      int width = gif.getIntrinsicWidth();
      int height = gif.getIntrinsicHeight();
      if (stretchToScreen) {
        // Stretching uses the current display's pixel size, so the zip matches the device that
        // made it.
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
      }

      int total = gif.getNumberOfFrames();
      List<byte[]> frames = new ArrayList<>(total);
      for (int i = 0; i < total; i++) {
        Bitmap frame = gif.seekToFrameAndGet(i);
        // Frames already at the target size are kept as they are; others are scaled with
        // filtering.
        if (frame.getWidth() != width || frame.getHeight() != height) {
          frame = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        frames.add(png.toByteArray());
        // Progress state 0 is the encoding pass and state 1 the zip-writing pass; step counts from
        // 1 to total in each.
        if (listener != null) listener.onProgress(0, i + 1, total);
      }

      BootAnimationDesc desc = new BootAnimationDesc();
      desc.width = width;
      desc.height = height;
      // Rounds 1000 / delay and keeps at least 1: 100 ms gives 10, 33 ms gives 30, and a delay of
      // 0 is treated as 1 ms, giving 1000.
      desc.fps = Math.max(1, Math.round(1000f / Math.max(1, frameDelay)));
      BootAnimationDesc.Frame part = new BootAnimationDesc.Frame();
      part.type = 'p';
      // Zero loops makes the part repeat until boot completes, under the boot animation's desc.txt
      // format.
      part.loops = 0;
      part.pause = partOffset;
      part.folder = "part0";
      desc.frames = new BootAnimationDesc.Frame[]{part};

      ZipOutputStream zip = new ZipOutputStream(FileUtils.openOutputStream(destFile));
      try {
        putStored(zip, "desc.txt", desc.toDescText().getBytes(Charset.forName("UTF-8")));
        for (int i = 0; i < total; i++) {
          // Zero-padded five-digit names keep the files in frame order when sorted by name, for
          // example part0/00007.png.
          putStored(zip, String.format(Locale.ENGLISH, "part0/%05d.png", i), frames.get(i));
          if (listener != null) listener.onProgress(1, i + 1, total);
        }
      } finally {
        // Closed even on failure, so the delete in the catch below works on a closed file.
        zip.close();
      }
      if (listener != null) listener.onComplete(destFile);
    } catch (Exception e) {
      // Any failure, including while encoding, removes a partial or stale destination file before
      // the listener is told.
      destFile.delete();
      if (listener != null) listener.onError(this, e);
    }
  }

  static void putStored(ZipOutputStream zip, String name, byte[] data) throws IOException {
    ZipEntry entry = new ZipEntry(name);
    CRC32 crc = new CRC32();
    crc.update(data);
    // A STORED entry must have its size, compressed size and CRC set before putNextEntry, or
    // ZipOutputStream rejects it.
    entry.setMethod(ZipEntry.STORED);
    entry.setSize(data.length);
    entry.setCompressedSize(data.length);
    entry.setCrc(crc.getValue());
    zip.putNextEntry(entry);
    zip.write(data);
    zip.closeEntry();
  }

  public interface CreatorListener {

    void onProgress(int progressState, int step, int total);

    void onError(BootAnimationCreator creator, Throwable error);

    void onComplete(File outputFile);
  }
}
