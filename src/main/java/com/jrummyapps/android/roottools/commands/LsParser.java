package com.jrummyapps.android.roottools.commands;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for parsing a single ls -l output line. It holds the shared date, size, link and path
 * helpers.
 */
public abstract class LsParser {

  /**
   * Locale.ENGLISH lets English month abbreviations such as "Jul" parse whatever the device locale
   * is.
   */
  static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM d HH:mm", Locale.ENGLISH);
  static final SimpleDateFormat yearDateFormat = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
  static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

  static final Pattern monthDayTimePattern = Pattern.compile("([A-Z][a-z]{2})\\s+([0-9]{1,2})\\s+([0-9]{1,2}:[0-9]{1,2})");
  static final Pattern monthDayYearPattern = Pattern.compile("([A-Z][a-z]{2})\\s+([0-9]{1,2})\\s+([0-9]{4})");
  static final Pattern isoDateTimePattern = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2})\\s+([0-9]{2}:[0-9]{2})");

  /**
   * Computed once, when the class loads. Dates printed without a year are given this year.
   */
  static final int currentYear = Calendar.getInstance().get(Calendar.YEAR);

  /**
   * The pattern used to parse the lines
   */
  final Pattern pattern;

  /**
   * True if the listed names are used as paths as they are, without joining them to the parent path
   */
  final boolean rawPaths;

  public LsParser(Pattern pattern, boolean rawPaths) {
    this.pattern = pattern;
    this.rawPaths = rawPaths;
  }

  /**
   * Returns the time that the file was last modified in milliseconds
   *
   * @param date The date string
   * @return The last modified date in milliseconds
   */
  protected long parseTime(String date) throws ParseException {
    // Three forms are tried, in this order: "2017-07-25 14:43", "Jul 25 14:43" and "Jul 25 2017".
    // Anything else throws ParseException.
    if (isoDateTimePattern.matcher(date).matches()) {
      return isoDateFormat.parse(date).getTime();
    }

    Matcher matcher = monthDayTimePattern.matcher(date);
    if (matcher.matches()) {
      String month = matcher.group(1);
      String day = matcher.group(2);
      String time = matcher.group(3);
      // The parts are rejoined with single spaces, so padded output such as "Jan  1 12:56" still
      // fits "MMM d HH:mm".
      Date shortDate = shortDateFormat.parse(month + " " + day + " " + time);
      Calendar c = Calendar.getInstance();
      c.setTime(shortDate);
      // The short form has no year, so the year is forced to the one captured when the class
      // loaded.
      c.set(Calendar.YEAR, currentYear);
      return c.getTime().getTime();
    }

    matcher = monthDayYearPattern.matcher(date);
    if (matcher.matches()) {
      String month = matcher.group(1);
      String day = matcher.group(2);
      String year = matcher.group(3);
      return yearDateFormat.parse(month + " " + day + " " + year).getTime();
    }

    throw new ParseException("Unknown date string: " + date, 0);
  }

  /**
   * Parses the file size if applicable
   *
   * @param size The returns size string from the ls command.
   * @param type The type of file represented by this entry.
   * @return the file size in bytes or 0 if the size cannot be determined.
   */
  protected long parseSize(String size, char type) {
    long sizeBytes = 0L;
    if (size != null) {
      // Directories, character devices and sockets always report 0. A column that is not a plain
      // number, such as "4,", also gives 0.
      switch (type) {
        case 'd':
        case 'c':
        case 's':
          break;
        default:
          try {
            sizeBytes = Long.parseLong(size);
          } catch (NumberFormatException ignored) {
          }
          break;
      }
    }
    return sizeBytes;
  }

  /**
   * Returns defaultValue for null or non-numeric text.
   */
  protected long parseLongOr(String value, long defaultValue) {
    if (value != null) {
      try {
        defaultValue = Long.parseLong(value);
      } catch (NumberFormatException ignored) {
      }
    }
    return defaultValue;
  }

  /**
   * Parse a line of the ls output
   *
   * @param parentPath The path that was listed
   * @param line       The line returned from the ls command
   * @return a LsEntry for the file
   * @throws LsParseException if the line could not be parsed
   */
  public abstract LsEntry parseLine(String parentPath, String line) throws LsParseException;

  /**
   * Generate the absolute path to the symlink target.
   *
   * @param parentPath The path to the directory containing the file
   * @param rawPath    The raw path returned by the ls command that may contain a link target.
   * @param type       The type of file path given
   * @return The path to the link target of the file or null if {@code type != 'l'} or the path
   * does not contain a link target
   */
  protected String linkTarget(String parentPath, String rawPath, char type) {
    if (type == 'l') {
      // The last " -> " splits name from target. In parent "/vendor", "lib -> /system/lib" gives
      // "/system/lib", while "lib -> ../lib" gives "/vendor/../lib" without normalizing.
      int pointerIndex = rawPath.lastIndexOf(" -> ");
      if (pointerIndex != -1) {
        String target = rawPath.substring(pointerIndex + 4);
        return target.startsWith("/") ? target : parentPath + "/" + target;
      }
    }
    return null;
  }

  protected String stripLinkTarget(String rawPath, char type) {
    if (type == 'l') {
      int pointerIndex = rawPath.lastIndexOf(" -> ");
      if (pointerIndex != -1) {
        return rawPath.substring(0, pointerIndex);
      }
    }
    return rawPath;
  }

  protected String joinPath(String parentPath, String name) {
    if (!rawPaths) {
      // Avoids a doubled separator: "/data" + "app" gives "/data/app", and "/" + "app" gives
      // "/app". With rawPaths the name is returned as the path.
      if (parentPath.endsWith(File.separator)) {
        parentPath = parentPath + name;
      } else {
        parentPath = parentPath + File.separator + name;
      }
    }
    return rawPaths ? name : parentPath;
  }

  protected boolean isDirectoryType(String linkTarget, char type) {
    switch (type) {
      case 'l':
        // A symlink counts as a directory only when its target resolves to a directory as seen by
        // this process.
        return linkTarget != null && !new File(linkTarget).isFile() && new File(linkTarget).isDirectory();
      case 'd':
        return true;
    }
    return false;
  }

  public static class LsParseException extends Exception {

    public LsParseException(String message) {
      super(message);
    }

    public LsParseException(String message, Throwable throwable) {
      super(message, throwable);
    }
  }
}
