package com.jrummyapps.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public class HashUtils {

  /**
   * Returns the MD5 checksum of the file as lowercase hex, or null if it cannot be read.
   */
  public static String getMd5(File file) {
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        digest.update(buffer, 0, n);
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : digest.digest()) {
        sb.append(String.format(Locale.ENGLISH, "%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      return null;
    } finally {
      IoUtils.closeQuietly(in);
    }
  }
}
