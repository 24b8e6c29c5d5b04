/*
 * Finds a name beside a source file that does not exist yet, by adding a growing number to the
 * base name in a pattern chosen by strategy. Each call starts again from source, so it returns the
 * same file until that file is created.
 */
package com.jrummyapps.android.files;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.resources.Resources2;
import com.jrummyapps.android.util.FileUtils;

import java.io.File;

public class UniqueFileNamer {

  private final File source;

  private File previous;

  /**
   * Values other than 1, 2 and 3, including the default 0, give name-N.
   */
  private int strategy;

  private UniqueFileNamer(File source) {
    this.source = source;
  }

  @NonNull
  public static UniqueFileNamer create(@NonNull File source) {
    return new UniqueFileNamer(source);
  }

  @NonNull
  public File nextAvailableFile() {
    boolean isFirstIteration = previous != null && previous.equals(source);
    File next = source;
    // A source that does not exist is returned unchanged.
    if (next.exists()) {
      int suffix = 0;
      String fileName = FileUtils.getNameWithoutExtension(next);
      String fileExtension = FileUtils.getFileExtension(next);
      String fileDirectory = next.getParent();
      // The dot is added here so names without an extension get no trailing dot.
      if (!TextUtils.isEmpty(fileExtension)) {
        fileExtension = "." + fileExtension;
      }
      if (fileDirectory == null) {
        fileDirectory = "/";
      }
      do {
        suffix++;
        String newName;
        switch (strategy) {
          case 1:
            // appends the localized copy suffix, numbered in parentheses after the first try
            if (isFirstIteration) {
              newName = fileName + " (" + String.valueOf(suffix) + ")" + fileExtension;
            } else {
              String fileCopySuffix = AppContext.getContext().getString(Resources2.StringIds.file_copy_suffix);
              // For photo.jpg this gives photo - suffix.jpg, then photo - suffix (2).jpg, so the
              // first number shown is 2.
              newName = suffix == 1
                  ? fileName + " - " + fileCopySuffix + fileExtension
                  : fileName + " - " + fileCopySuffix + " (" + String.valueOf(suffix) + ")" + fileExtension;
            }
            break;
          case 2:
            // appends " 1", " 2", ...
            newName = fileName + " " + String.valueOf(suffix) + fileExtension;
            break;
          case 3:
            // appends " (1)", " (2)", ...
            newName = fileName + " (" + String.valueOf(suffix) + ")" + fileExtension;
            break;
          default:
            // Example: with photo.jpg and photo-1.jpg present, photo-1.jpg is tried first and
            // photo-2.jpg is returned.
            newName = fileName + "-" + String.valueOf(suffix) + fileExtension;
        }
        next = new File(fileDirectory, newName);
      } while (next.exists());
    }
    return next;
  }
}
