package com.jrummyapps.android.shell;

import java.util.List;

/**
 * Represents the result of a shell command.
 */
public class CommandResult {

  public final List<String> stdout;
  public final List<String> stderr;

  public final int exitCode;

  /**
   * The lists are kept by reference, and null lists are accepted.
   */
  public CommandResult(List<String> stdout, List<String> stderr, int exitCode) {
    this.stdout = stdout;
    this.stderr = stderr;
    this.exitCode = exitCode;
  }

  /**
   * Combines a list of lines into a single string.
   *
   * @param lines the lines
   * @return the combined lines
   */
  private static String join(List<String> lines) {
    // A null or empty list gives "". Lines are joined with "\n" and no trailing newline, so ["a",
    // "b"] gives "a\nb".
    StringBuilder builder = new StringBuilder();
    if (lines != null) {
      String separator = "";
      for (String line : lines) {
        builder.append(separator).append(line);
        separator = "\n";
      }
    }
    return builder.toString();
  }

  /**
   * Was the command executed successfully.
   *
   * @return true if the command executed successfully, otherwise false.
   */
  public boolean isSuccess() {
    // Only exit code 0 counts as success, whatever stderr holds.
    return exitCode == 0;
  }

  /**
   * Gets the standard output of the command process.
   *
   * @return the standard output
   */
  public String getOutput() {
    return join(stdout);
  }

  @Override
  public String toString() {
    // Gives stdout only, and stderr is left out.
    return getOutput();
  }
}
