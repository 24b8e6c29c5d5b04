/*
 * Holds the fixed device paths where boot animation archives are looked for, together with a cache
 * folder path. The cache path is resolved once when the class loads, using the external cache
 * directory and falling back to internal storage when that is null.
 */
package com.jrummyapps.bootanimations.utils;

import com.jrummyapps.android.app.AppContext;

import java.io.File;

public class BootAnimationPaths {

  public static final String[] BOOT_ANIMATION_PATHS = new String[]{
      "/system/media/bootanimation-encrypted.zip",
      "/system/media/bootanimation.zip",
      "/oem/media/bootanimation.zip",
      "/data/local/bootanimation.zip",
      "/system/customize/resource/bootanimation.zip"
  };

  public static final String CACHE_DIR;

  static {
    File cacheDir = AppContext.getContext().getExternalCacheDir();
    if (cacheDir == null) {
      cacheDir = AppContext.getContext().getCacheDir();
    }
    CACHE_DIR = cacheDir.getAbsolutePath();
  }

}
