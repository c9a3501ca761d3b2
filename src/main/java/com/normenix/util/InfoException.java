/*
 * Defines a checked exception that carries only a message and no cause.
 */
package com.normenix.util;

public class InfoException extends Exception {

  // ---------------------------------------------------------------------------
  public InfoException(String message) {
    // The message is what getMessage() later returns.
    super(message);
  }

  // ---------------------------------------------------------------------------
}
