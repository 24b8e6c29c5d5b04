/*
 * Builds a palette of at most 256 colours by median cut over a histogram of 15-bit RGB keys, taken
 * from every sample-th pixel. The constructor repeatedly splits the box with the largest range ×
 * population along its longest channel, at the weighted median. Each box's colour is then the
 * count-weighted average. map() assigns every pixel the nearest palette entry and caches the
 * result per key, and palette() gives the 768-byte colour table GifEncoder writes.
 */
package com.jrummyapps.bootanimations.quantize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reduces ARGB pixels to a palette of at most 256 colours by median cut over a 15-bit colour
 * histogram; alpha is ignored.
 */
class MedianCutQuantizer {

  /**
   * Counts per key: 5 bits each of red (bits 10–14), green (5–9) and blue (0–4).
   */
  private final int[] histogram = new int[1 << 15];
  private final int[][] colors; // palette as {r, g, b}
  /**
   * Nearest palette index per key, -1 until map() first meets that key.
   */
  private final int[] cache = new int[1 << 15];

  MedianCutQuantizer(int[] pixels, int sample) {
    // Only every sample-th pixel is counted; pixels skipped here are still mapped to their nearest
    // colour in map().
    for (int i = 0; i < pixels.length; i += sample) {
      histogram[key(pixels[i])]++;
    }
    List<int[]> boxes = new ArrayList<>();
    int used = 0;
    int[] all = new int[histogram.length];
    for (int k = 0; k < histogram.length; k++) {
      if (histogram[k] > 0) all[used++] = k;
    }
    boxes.add(Arrays.copyOf(all, used));
    // Stops at 256 boxes, or earlier when every box holds a single key and cannot be split.
    while (boxes.size() < 256) {
      int best = -1;
      long bestScore = 0;
      for (int i = 0; i < boxes.size(); i++) {
        int[] box = boxes.get(i);
        if (box.length < 2) continue;
        // The score favours boxes that are both wide and heavily used; a one-key box has range 0
        // and is skipped.
        long score = (long) range(box, longestChannel(box)) * population(box);
        if (score > bestScore) {
          bestScore = score;
          best = i;
        }
      }
      if (best < 0) break;
      int[] box = boxes.remove(best);
      // Channel 0 (red) uses shift 10, 1 (green) shift 5 and 2 (blue) shift 0, matching the key
      // layout.
      final int shift = 10 - 5 * longestChannel(box);
      Integer[] sorted = new Integer[box.length];
      for (int i = 0; i < box.length; i++) sorted[i] = box[i];
      Arrays.sort(sorted, (a, b) -> ((a >> shift) & 31) - ((b >> shift) & 31));
      long half = population(box) / 2, seen = 0;
      int cut = 1;
      // The loop stops before the last key, so the cut lies between 1 and length − 1 and both
      // halves are non-empty.
      for (int i = 0; i < sorted.length - 1; i++) {
        seen += histogram[sorted[i]];
        cut = i + 1;
        if (seen >= half) break;
      }
      int[] low = new int[cut];
      int[] high = new int[sorted.length - cut];
      for (int i = 0; i < sorted.length; i++) {
        if (i < cut) low[i] = sorted[i]; else high[i - cut] = sorted[i];
      }
      boxes.add(low);
      boxes.add(high);
    }
    colors = new int[boxes.size()][];
    for (int i = 0; i < colors.length; i++) {
      long r = 0, g = 0, b = 0, n = 0;
      for (int k : boxes.get(i)) {
        int c = histogram[k];
        // Weights each key's expanded channel value by its pixel count, so the box colour leans
        // toward its most frequent keys.
        r += c * expand(k >> 10);
        g += c * expand((k >> 5) & 31);
        b += c * expand(k & 31);
        n += c;
      }
      colors[i] = new int[]{(int) (r / n), (int) (g / n), (int) (b / n)};
    }
    Arrays.fill(cache, -1);
  }

  private static int key(int argb) {
    // Keeps the top 5 bits of each channel; for 0xFFFF8000 red 255 → 31, green 128 → 16, blue 0 →
    // 0, giving key 31·1024 + 16·32 = 32256.
    return ((argb >> 9) & 0x7C00) | ((argb >> 6) & 0x3E0) | ((argb >> 3) & 0x1F);
  }

  private static int expand(int c5) {
    // Widens 5 bits back to 8 by repeating the high bits: 31 → 255, 16 → 132, 0 → 0.
    return (c5 << 3) | (c5 >> 2);
  }

  private int population(int[] box) {
    int n = 0;
    for (int k : box) n += histogram[k];
    return n;
  }

  private static int range(int[] box, int channel) {
    int shift = 10 - 5 * channel, min = 31, max = 0;
    for (int k : box) {
      int v = (k >> shift) & 31;
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    return max - min;
  }

  private static int longestChannel(int[] box) {
    int best = 0;
    for (int c = 1; c < 3; c++) {
      // Ties keep the earlier channel, so red wins over green and green over blue at equal range.
      if (range(box, c) > range(box, best)) best = c;
    }
    return best;
  }

  /** 768 bytes: the palette padded to 256 entries. */
  byte[] palette() {
    // Entries past the palette's size stay zero.
    byte[] table = new byte[768];
    for (int i = 0; i < colors.length; i++) {
      table[i * 3] = (byte) colors[i][0];
      table[i * 3 + 1] = (byte) colors[i][1];
      table[i * 3 + 2] = (byte) colors[i][2];
    }
    return table;
  }

  /** Palette index of each pixel: the nearest palette colour. */
  byte[] map(int[] pixels) {
    byte[] indexed = new byte[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      int k = key(pixels[i]);
      if (cache[k] < 0) {
        int r = expand(k >> 10), g = expand((k >> 5) & 31), b = expand(k & 31);
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int p = 0; p < colors.length; p++) {
          int dr = colors[p][0] - r, dg = colors[p][1] - g, db = colors[p][2] - b;
          // Squared RGB distance; comparing it gives the same order as true distance without a
          // square root.
          int d = dr * dr + dg * dg + db * db;
          if (d < bestDistance) {
            bestDistance = d;
            best = p;
          }
        }
        cache[k] = best;
      }
      indexed[i] = (byte) cache[k];
    }
    return indexed;
  }
}
