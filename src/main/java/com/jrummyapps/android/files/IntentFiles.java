/*
 * Extracts the file an intent refers to as a LocalFile, reading a named extra first and then the
 * intent's data or stream Uri.
 */
package com.jrummyapps.android.files;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jrummyapps.android.util.Logger;

import java.io.File;
import java.io.IOException;

public class IntentFiles {

  @Nullable
  public static LocalFile getFileFromIntent(Intent intent) {
    // The FILE key wins when present; otherwise the PATH key is used even if absent, leaving only
    // the Uri fallback.
    String extraFile = intent.hasExtra("com.jrummyapps.FILE") ? "com.jrummyapps.FILE" : "com.jrummyapps.PATH";
    return getFileFromIntent(intent, extraFile);
  }

  @Nullable
  public static LocalFile getFileFromIntent(Intent intent, String extraFile) {
    Bundle bundle = intent.getExtras();
    if (bundle != null && bundle.containsKey(extraFile)) {
      Object file = bundle.get(extraFile);
      if (file instanceof LocalFile) {
        return (LocalFile) file;
      } else if (file instanceof File) {
        return new LocalFile((File) file);
      } else if (file instanceof String) {
        return new LocalFile((String) file);
      }
    }

    try {
      // The data Uri wins over EXTRA_STREAM; UriFileResolver may copy content into the cache, and
      // its IOException is logged and yields null.
      Uri uri = intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri != null) {
        File file = UriFileResolver.toFile(uri);
        if (file != null) {
          return new LocalFile(file);
        }
      }
    } catch (IOException e) {
      Logger.logException(e);
    }

    return null;
  }
}
