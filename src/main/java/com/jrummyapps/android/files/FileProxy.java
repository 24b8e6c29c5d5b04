package com.jrummyapps.android.files;

import android.os.Parcelable;

/**
 * A file as the sorters and icon providers see it.
 */
public interface FileProxy extends Parcelable {

  String getName();

  boolean isDirectory();

  long lastModified();

  long length();

  FileType getFileType();

}
