/*
 * Checked exception for boot animation failures, carrying either a message with a cause or only a
 * cause.
 */
package com.jrummyapps.bootanimations.exceptions;

public class BootAnimationException extends Exception {

  public BootAnimationException(String message, Throwable cause) {
    super(message, cause);
  }

  public BootAnimationException(Throwable throwable) {
    super(throwable);
  }
}
