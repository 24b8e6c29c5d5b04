/*
 * Process-wide singleton, created when the class loads, that hands out one shared
 * CachingFileIconProvider.
 */
package com.jrummyapps.android.files.icons;

public class FileIconManager {

  private static final FileIconManager instance = new FileIconManager();
  private FileIconProvider provider;

  private FileIconManager() {
    provider = new CachingFileIconProvider();
  }

  public static FileIconManager getInstance() {
    return instance;
  }

  public FileIconProvider getProvider() {
    return provider;
  }

}
