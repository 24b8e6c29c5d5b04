package com.jrummyapps.android.roottools.commands;

/**
 * Parses the "ls -l" output of busybox, e.g. "12345 -rw-r--r--    1 0        0    1234 Jul 25 14:43 name".
 */
public class BusyBoxLsParser extends RegexLsParser {

  public BusyBoxLsParser(boolean rawPaths) {
    super(rawPaths);
  }
}
