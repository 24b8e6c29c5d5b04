package com.jrummyapps.android.util;

import java.nio.charset.Charset;

public class CharsetUtils {

  /**
   * Returns the name of the charset, or of the platform default charset for null.
   */
  public static String name(Charset charset) {
    return charset == null ? Charset.defaultCharset().name() : charset.name();
  }
}
