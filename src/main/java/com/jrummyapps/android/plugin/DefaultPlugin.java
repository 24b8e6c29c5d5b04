package com.jrummyapps.android.plugin;

/**
 * The app's own plugin, registered at start.
 */
public class DefaultPlugin implements Plugin {

  private static final DefaultPlugin INSTANCE = new DefaultPlugin();

  public static DefaultPlugin getInstance() {
    return INSTANCE;
  }

  private DefaultPlugin() {
  }
}
