package com.jrummyapps.bootanimations.quantize;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF (GIF89a): each frame gets its own 256-colour palette from
 * {@link MedianCutQuantizer} and is compressed with {@link LzwEncoder}.
 */
public class GifEncoder {

  private OutputStream out;
  private int width;
  private int height;
  private int delay; // hundredths of a second per frame
  private int repeat = -1; // -1: no loop block, 0: loop forever, n: play n more times
  private int sample = 10;
  private boolean firstFrame = true;
  private final LzwEncoder lzw = new LzwEncoder(8);

  public void start(OutputStream os) throws IOException {
    out = os;
    firstFrame = true;
    writeString("GIF89a");
  }

  public void setFrameRate(float fps) {
    if (fps > 0f) {
      delay = Math.round(100f / fps);
    }
  }

  public void setRepeat(int iterations) {
    repeat = iterations;
  }

  /**
   * 1 looks at every pixel when building the palette, larger values at every n-th (faster).
   */
  public void setQuality(int quality) {
    sample = Math.max(1, quality);
  }

  /**
   * A null frame (an entry that does not decode) adds nothing.
   */
  public void addFrame(Bitmap bitmap) throws IOException {
    if (bitmap == null) {
      return;
    }
    if (firstFrame) {
      width = bitmap.getWidth();
      height = bitmap.getHeight();
      writeScreenDescriptor();
      if (repeat >= 0) {
        writeLoopExtension();
      }
      firstFrame = false;
    } else if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    MedianCutQuantizer quantizer = new MedianCutQuantizer(pixels, sample);
    byte[] indexed = quantizer.map(pixels);

    // graphic control extension: no transparency, frame left in place, delay
    out.write(new byte[]{0x21, (byte) 0xF9, 4, 1 << 2});
    writeShort(delay);
    out.write(0);
    out.write(0);
    // image descriptor with a local colour table of 256 entries
    out.write(0x2C);
    writeShort(0);
    writeShort(0);
    writeShort(width);
    writeShort(height);
    out.write(0x80 | 7);
    out.write(quantizer.palette());
    lzw.encode(indexed, out);
  }

  /**
   * Ends the GIF and closes its stream.
   */
  public void finish() throws IOException {
    try {
      if (firstFrame) {
        writeScreenDescriptor();
      }
      out.write(0x3B);
      out.flush();
    } finally {
      out.close();
    }
  }

  private void writeScreenDescriptor() throws IOException {
    writeShort(width);
    writeShort(height);
    out.write(0); // no global colour table
    out.write(0);
    out.write(0);
  }

  private void writeLoopExtension() throws IOException {
    out.write(new byte[]{0x21, (byte) 0xFF, 11});
    writeString("NETSCAPE2.0");
    out.write(3);
    out.write(1);
    writeShort(repeat);
    out.write(0);
  }

  private void writeShort(int value) throws IOException {
    out.write(value & 0xFF);
    out.write((value >> 8) & 0xFF);
  }

  private void writeString(String s) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      out.write((byte) s.charAt(i));
    }
  }
}
