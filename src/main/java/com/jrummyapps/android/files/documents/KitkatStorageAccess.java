package com.jrummyapps.android.files.documents;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.jrummyapps.android.app.AppContext;

import java.io.File;
import java.io.IOException;

/**
 * Writes to removable storage on Android 4.4, where apps may not write there directly, through the
 * media provider, which may.
 */
public class KitkatStorageAccess {

  private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

  /**
   * Creates the directory by having the media provider create an entry inside it, which is then
   * removed again.
   */
  public static void mkdir(File directory) throws IOException {
    if (directory.isDirectory()) {
      return;
    }
    ContentResolver resolver = AppContext.getContext().getContentResolver();
    File placeholder = new File(directory, ".nomedia");
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, placeholder.getAbsolutePath());
    Uri uri = resolver.insert(FILES_URI, values);
    if (uri == null) {
      throw new IOException("The media provider did not create " + directory);
    }
    resolver.delete(uri, null, null);
    if (!directory.isDirectory()) {
      throw new IOException("Error creating " + directory);
    }
  }

  /**
   * @return true if the media provider deleted the file.
   */
  public static boolean delete(File file) {
    ContentResolver resolver = AppContext.getContext().getContentResolver();
    String[] selectionArgs = {file.getAbsolutePath()};
    resolver.delete(FILES_URI, MediaStore.MediaColumns.DATA + "=?", selectionArgs);
    return !file.exists();
  }
}
