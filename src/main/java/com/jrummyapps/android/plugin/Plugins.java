/*
 * Registers plugins in a copy-on-write set, so adding one twice keeps a single entry and a null
 * plugin throws.
 */
package com.jrummyapps.android.plugin;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the registered plugins.
 */
public class Plugins {

  private static final Set<Plugin> PLUGINS = new CopyOnWriteArraySet<>();

  public static void register(Plugin plugin) {
    if (plugin == null) {
      throw new NullPointerException("plugin == null");
    }
    PLUGINS.add(plugin);
  }
}
