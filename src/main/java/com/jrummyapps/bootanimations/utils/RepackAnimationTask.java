/*
 * Rebuilds a boot animation zip at a new resolution. The source is parsed for desc.txt to learn
 * which entries are frames. Each entry is then copied in source order into a new zip, stored
 * uncompressed. desc.txt is rewritten with the new size, frame images are decoded, scaled and
 * re-encoded, and any other entry is copied byte for byte. A failure removes the partial output
 * and rethrows.
 */
package com.jrummyapps.bootanimations.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.models.BootAnimationDesc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes a copy of a boot animation zip with every frame scaled to a new size and the size in
 * desc.txt changed to match. Entries are stored uncompressed, as the boot animation player needs.
 */
public class RepackAnimationTask {

  private final File zip;
  private final File out;
  private final BootAnimation animation;
  private final int width;
  private final int height;

  private RepackAnimationTask(Builder builder) {
    zip = builder.zip;
    out = builder.out;
    animation = builder.animation;
    width = builder.width;
    height = builder.height;
  }

  /**
   * Frames are scaled by the ratio of the new size to the animation's size, so a frame smaller
   * than the screen keeps its share of it.
   */
  public void repack() throws Exception {
    // Opened before the try, so the finally closes it only once it exists; if opening throws, no
    // output file has been created yet.
    ZipFile zipFile = new ZipFile(zip);
    ZipOutputStream zos = null;
    try {
      BootAnimationDesc desc = BootAnimationDesc.parse(zipFile);
      // Names of every entry that desc.txt lists as part of a frame; only these are rescaled.
      Set<String> frames = new HashSet<>();
      for (BootAnimationDesc.Frame frame : desc.frames) {
        frames.addAll(frame.files);
      }
      // Example: going from 1080x1920 to 720x1280 gives scaleX = scaleY = 0.6667, so a 540x960
      // frame becomes 360x640, still half the screen.
      float scaleX = (float) width / animation.width;
      float scaleY = (float) height / animation.height;
      // Set before the loop so the desc.txt written below carries the new size.
      desc.width = width;
      desc.height = height;

      zos = new ZipOutputStream(new FileOutputStream(out));
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        byte[] data;
        // Directory entries keep their names with no content, so the folder layout of the source
        // is kept.
        if (entry.isDirectory()) {
          data = new byte[0];
        } else if (name.equals("desc.txt")) {
          data = desc.toDescText().getBytes("UTF-8");
        } else if (frames.contains(name)) {
          data = scaleFrame(zipFile, entry, scaleX, scaleY);
        } else {
          data = readFully(zipFile, entry);
        }
        // Every entry goes through the same stored write, including frames that are not scaled.
        BootAnimationCreator.putStored(zos, name, data);
      }
      // Closing inside the try means a failure while finishing the zip also runs the cleanup
      // below.
      zos.close();
    } catch (Exception e) {
      // The output is closed first and then deleted, so no half-written zip is left at out; the
      // original exception is rethrown to the caller.
      IoUtils.closeQuietly(zos);
      out.delete();
      throw e;
    } finally {
      zipFile.close();
    }
  }

  private static byte[] scaleFrame(ZipFile zipFile, ZipEntry entry, float scaleX, float scaleY)
      throws IOException {
    byte[] data = readFully(zipFile, entry);
    Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
    if (frame == null) {
      throw new IOException("Unable to decode " + entry.getName());
    }
    // Rounded, then kept at least 1 pixel: a 1-pixel-wide frame at scale 0.3 rounds to 0 and
    // becomes 1.
    int w = Math.max(1, Math.round(frame.getWidth() * scaleX));
    int h = Math.max(1, Math.round(frame.getHeight() * scaleY));
    Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
    String name = entry.getName().toLowerCase(Locale.ENGLISH);
    // The entry name decides the format: .png stays PNG, and any other name is re-encoded as JPEG
    // at quality 90, which PNG ignores since it is lossless.
    Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
        : Bitmap.CompressFormat.JPEG;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    scaled.compress(format, 90, bytes);
    return bytes.toByteArray();
  }

  /**
   * The whole entry is read into memory, and the stream is closed even when copying fails.
   */
  private static byte[] readFully(ZipFile zipFile, ZipEntry entry) throws IOException {
    InputStream in = zipFile.getInputStream(entry);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      IoUtils.copy(in, bytes);
      return bytes.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * width and height stay 0 unless set, and animation must be set before repack because its width
   * and height are read there.
   */
  public static final class Builder {

    private final File zip;
    private final File out;
    private BootAnimation animation;
    private int width;
    private int height;

    public Builder(File zip, File out) {
      this.zip = zip;
      this.out = out;
    }

    public Builder setAnimation(BootAnimation animation) {
      this.animation = animation;
      return this;
    }

    public Builder setWidth(int width) {
      this.width = width;
      return this;
    }

    public Builder setHeight(int height) {
      this.height = height;
      return this;
    }

    public RepackAnimationTask build() {
      return new RepackAnimationTask(this);
    }
  }
}
