package com.jrummyapps.android.roottools.commands;

/**
 * Parses the "ls -l" output of toolbox, which has no link count, e.g.
 * "12345 -rw-r--r-- root     root         1234 2017-07-25 14:43 name".
 */
public class ToolBoxLsParser extends RegexLsParser {

  public ToolBoxLsParser(boolean rawPaths) {
    super(rawPaths);
  }
}
