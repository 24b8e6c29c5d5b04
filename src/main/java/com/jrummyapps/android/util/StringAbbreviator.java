package com.jrummyapps.android.util;

import java.util.regex.Pattern;

public class StringAbbreviator {

  /** Matches a whitespace character followed by any further whitespace. */
  private static final Pattern whitespacePattern =
      Pattern.compile("(?: |\\u00A0|\\s|[\\s&&[^ ]])\\s*");

  /**
   * <p>Abbreviates a String using ellipses. This will turn
   * "Now is the time for all good men" into "Now is the time for..."</p>
   *
   * <p>Specifically:</p>
   *
   * <ul>
   *   <li>If the number of characters in {@code str} is less than or equal to
   *     {@code maxWidth}, return {@code str}.</li>
   *   <li>If {@code maxWidth} is less than {@code 4}, return {@code str}
   *     unchanged.</li>
   *   <li>Else abbreviate it to {@code (substring(str, 0, max-3) + "...")}.</li>
   * </ul>
   *
   *
   * @param value The string to abbreviate. May be {@code null} .
   * @param maxWidth The maximum number of characters to abbreviate to.
   * @return the abbreviated string
   */
  public static String abbreviate(String value, int maxWidth) {
    return abbreviate(value, 0, maxWidth);
  }

  /**
   * <p>Abbreviates a String using ellipses. This will turn
   * "Now is the time for all good men" into "...is the time for...".</p>
   *
   * <p>Works like {@code abbreviate(String, int)}, but allows you to specify
   * a "left edge" offset.  Note that this left edge is not necessarily going to
   * be the leftmost character in the result, or the first character following the
   * ellipses.  But it will appear somewhere in the result.
   *
   * <p>Unless {@code maxWidth} is less than {@code 4}, it will not return a String
   * of length greater than {@code maxWidth}.</p>
   *
   * @param value The string to check. May be {@code null} .
   * @param offset left edge of source String.
   * @param maxWidth The maximum number of characters to abbreviate to.
   * @return the abbreviated string
   * @throws IllegalArgumentException if the width is too small
   */
  public static String abbreviate(String value, int offset, int maxWidth) {
    if (value == null) {
      return null;
    }
    // Strings no longer than maxWidth come back unchanged, and so does any string when maxWidth is
    // below 4.
    if (maxWidth >= 4 && value.length() > maxWidth) {
      if (offset > value.length()) {
        offset = value.length();
      }

      // If fewer than maxWidth - 3 characters remain after the offset, the offset moves back so
      // the tail fills the width. For length 32 and width 10, offset 30 becomes 25.
      if ((value.length() - offset) < (maxWidth - 3)) {
        offset = value.length() - (maxWidth - 3);
      }

      // An offset of 4 or less is treated as 0. "Now is the time for all good men" at width 10
      // gives "Now is ...".
      if (offset <= 4) {
        return value.substring(0, maxWidth - 3) + "...";
      }

      if (maxWidth < 7) {
        throw new IllegalArgumentException("Minimum abbreviation width with offset is 7");
      }

      // The inner call gets width maxWidth - 3 and offset 0, so the result is "..." + (maxWidth -
      // 6 characters) + "...". Width 10 leaves 4 middle characters.
      if ((offset + (maxWidth - 3)) < value.length()) {
        return "..." + abbreviate(value.substring(offset), maxWidth - 3);
      }

      return "..." + value.substring(value.length() - (maxWidth - 3));
    }
    return value;
  }
}
