package com.jrummyapps.android.util;

import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Gives MIME types for files.
 */
public class DocumentIdProvider {

  private static final DocumentIdProvider INSTANCE = new DocumentIdProvider();

  public static DocumentIdProvider getInstance() {
    return INSTANCE;
  }

  private DocumentIdProvider() {
  }

  /**
   * Returns the MIME type of the file from its extension; a directory gets the document directory type and an unknown
   * extension "application/octet-stream".
   */
  public String getMimeType(File file) {
    if (file.isDirectory()) {
      return DocumentsContract.Document.MIME_TYPE_DIR;
    }
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    if (dot >= 0) {
      String extension = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      if (mimeType == null) {
        mimeType = URLConnection.guessContentTypeFromName(name);
      }
      if (mimeType != null) {
        return mimeType;
      }
    }
    return "application/octet-stream";
  }
}
