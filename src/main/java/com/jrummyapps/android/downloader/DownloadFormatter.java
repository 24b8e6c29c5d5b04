/*
 * Turns byte counts and millisecond durations into short display strings. formatProgress reads the
 * unit letters from FileUtils.formatSize output for the total, then passes the first letter to
 * formatSize, so the bytes read are shown in the total's unit. formatShortDuration is
 * formatDuration with abbreviated unit names.
 */
package com.jrummyapps.android.downloader;

import com.jrummyapps.android.util.FileUtils;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class DownloadFormatter {

  static String formatShortDuration(long ms) {
    return formatDuration(ms, false);
  }

  /**
   * Tag 'b' gives plain bytes, and 'k' through 'y' divide by divisor^(index+1). For example, 1536
   * bytes with 'k' and binary units gives 1536 / 1024 = 1.5, shown as "1.5". The "#.#" pattern
   * keeps at most one decimal. An unrecognised tag falls back to FileUtils.formatSize.
   */
  static String formatSize(long bytes, char unitTag, boolean binaryUnits) {
    DecimalFormat decimalFormat = new DecimalFormat("#.#");
    if (Character.toLowerCase(unitTag) == 'b')
      return decimalFormat.format((double) bytes);
    double divisor = binaryUnits ? 1024 : 1000;
    final char[] magnitudes = new char[]{'k', 'm', 'g', 't', 'p', 'e', 'z', 'y'};
    for (int index = 0; index < magnitudes.length; index++) {
      if (Character.toLowerCase(unitTag) == magnitudes[index]) {
        return decimalFormat.format(bytes / Math.pow(divisor, index + 1));
      }
    }
    return FileUtils.formatSize(bytes);
  }

  static String formatProgress(long bytesRead, long totalBytes) {
    String totalBytesFormatted = FileUtils.formatSize(totalBytes);

    // Every letter in the formatted total is collected, but only the first one, lower-cased, is
    // used as the unit tag. A total with no letters gives "0/0".
    String tempSizeTag = "";
    for (char c : totalBytesFormatted.toCharArray()) {
      if (Character.isLetter(c)) {
        tempSizeTag += c;
      }
    }
    if (tempSizeTag.length() == 0) {
      return "0/0";
    } else {
      String bytesDownloadedFormated = formatSize(bytesRead, tempSizeTag.toLowerCase(Locale.US).charAt(0), true);
      // A read count that rounds to zero in the total's unit is reformatted with its own unit
      // instead. For example, 40 bytes against a megabyte total is 0.00004, which the pattern
      // prints as "0".
      if (bytesDownloadedFormated.equals("0")) {
        bytesDownloadedFormated = FileUtils.formatSize(bytesRead);
      }
      return bytesDownloadedFormated + "/" + totalBytesFormatted;
    }
  }

  /**
   * Under one second the result is always "0 secs" (or "0 seconds"). Otherwise each column
   * subtracts the larger units already taken, and TimeUnit.convert truncates. For example,
   * 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, printed as "1 day, 1 hour, 1 min, 1
   * sec". Zero columns are skipped, and "s" is added only for counts above 1.
   */
  static String formatDuration(long ms, boolean extended) {
    if (ms < 1000) {
      return String.format("0 %s", extended ? "seconds" : "secs");
    }

    String[] unitTags = new String[]{"day", "hour", extended ? "minute" : "min", extended ? "second" : "sec"};
    long[] columns = new long[]{
        TimeUnit.DAYS.convert(ms, TimeUnit.MILLISECONDS),
        0,
        0,
        0
    };
    columns[1] = TimeUnit.HOURS.convert(ms - TimeUnit.MILLISECONDS.convert(columns[0], TimeUnit.DAYS), TimeUnit.MILLISECONDS);
    columns[2] = TimeUnit.MINUTES.convert(ms - TimeUnit.MILLISECONDS.convert(columns[0], TimeUnit.DAYS) - TimeUnit.MILLISECONDS.convert(columns[1], TimeUnit.HOURS), TimeUnit.MILLISECONDS);
    columns[3] = TimeUnit.SECONDS.convert(ms - TimeUnit.MILLISECONDS.convert(columns[0], TimeUnit.DAYS) - TimeUnit.MILLISECONDS.convert(columns[1], TimeUnit.HOURS) - TimeUnit.MILLISECONDS.convert(columns[2], TimeUnit.MINUTES), TimeUnit.MILLISECONDS);

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < columns.length; i++) {
      if (columns[i] > 0) {
        sb.append(String.format(Locale.ENGLISH, "%d %s%s, ", columns[i], unitTags[i],
            columns[i] > 1 ? "s" : ""));
      }
    }
    // Drops the trailing ", ". Since ms is at least 1000 here, at least one column is nonzero, so
    // the builder is never empty.
    return sb.toString().substring(0, sb.length() - 2);
  }
}
