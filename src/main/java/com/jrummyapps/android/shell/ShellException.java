package com.jrummyapps.android.shell;

/**
 * Thrown when a shell session cannot be opened or stops answering.
 */
public class ShellException extends Exception {

  public ShellException(String message, Throwable cause) {
    super(message, cause);
  }
}
