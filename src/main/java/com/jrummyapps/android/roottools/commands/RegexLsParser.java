package com.jrummyapps.android.roottools.commands;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ls output using a regular expression.
 */
public class RegexLsParser extends LsParser {

  /**
   * Used to parse the ls command.
   * <p/>
   * Example: "srwxrwx--- 1 system system 1234 Jan 01 12:56 test"
   * Example2: "srwxrwx--- 1 system system 1234 2017-07-25 14:43 /test"
   */
  private static final Pattern lsPattern = Pattern.compile(
      // Example: 12345
      //
      // Group(1): inode (optional)
      "^\\s*(\\d+)?\\s?" +

          // Example: srwxrwx---
          //
          // Group(2): permissions (required)
          "([rwxSTstdcb\\-lp?]{10})\\s+" +

          // Example: 1
          //
          // Group(3): links (optional)
          "(\\d+)?\\s?" +

          // Example: system
          //
          // Group(4): owner (required)
          "(\\S+)\\s+" +

          // Example: system
          //
          // Group(5): group (required)
          "(\\S+)\\s+" +

          // Example: 1234,
          //          [blank]
          //
          // Group(6): size (optional)
          "([0-9,]+)?\\s+" +

          // Example: 12345
          //
          // Group(7): number (optional, not used)
          "(\\d+)?\\s?" +

          // Example: Jan 01 12:56
          // Example2: 2017-07-25 14:43
          // Example3: Jul 25 2017
          //
          // Group(8): time (required)
          "([0-9\\-]{10}\\s+[0-9:]{5}|[A-Z][a-z]{2}\\s+[0-9]{1,2}\\s+[0-9:]{4,5})\\s" +

          // Example: test
          // Example2: /test
          // Example3: /path -> /target
          //           Includes symlink if exists
          //
          // Group(9): file name (required)
          "(.*)");

  /**
   * With rawPaths true, the file name column is used as the whole path.
   */
  public RegexLsParser(boolean rawPaths) {
    super(lsPattern, rawPaths);
  }

  private int parseIntOr(String value, int defaultValue) {
    if (value != null) {
      try {
        defaultValue = Integer.parseInt(value);
      } catch (NumberFormatException ignored) {
      }
    }
    return defaultValue;
  }

  @Override
  public LsEntry parseLine(String parentPath, String line) throws LsParseException {
    try {
      Matcher matcher = pattern.matcher(line);
      // matches() requires the entire line to fit the pattern, not just a prefix.
      if (!matcher.matches()) {
        throw new LsParseException("The line does not match the regex");
      }

      String rawInode = matcher.group(1);
      String rawPermissions = matcher.group(2);
      String rawLinks = matcher.group(3);
      String rawOwner = matcher.group(4);
      String rawGroup = matcher.group(5);
      String rawSize = matcher.group(6);
      // Group 7, the extra number column, is deliberately not read.
      String rawTime = matcher.group(8);
      String rawPath = matcher.group(9);

      // The first permission character is the file type, such as 'd', 'l' or 'c'.
      char type = rawPermissions.charAt(0);
      String path = stripLinkTarget(rawPath, type);
      String linkTarget = linkTarget(parentPath, rawPath, type);

      // Inode and link count fall back to -1 when ls did not print them.
      return LsEntry.builder()
          .path(joinPath(parentPath, path))
          .permissions(rawPermissions)
          .name(path)
          .linkTarget(linkTarget)
          .owner(rawOwner)
          .group(rawGroup)
          .size(parseSize(rawSize, type))
          .modified(parseTime(rawTime))
          .inode(parseLongOr(rawInode, -1L))
          .links(parseIntOr(rawLinks, -1))
          .directory(isDirectoryType(linkTarget, type))
          .symlink(type == 'l')
          .type(type)
          .build();
    } catch (Exception e) {
      // Any failure, including a date ParseException or a runtime exception, is wrapped so callers
      // only need to catch LsParseException.
      throw new LsParseException("Error parsing line: '" + line + "'", e);
    }
  }
}
