package com.jrummyapps.android.plugin;

/**
 * A plugin kept by {@link Plugins}.
 */
public interface Plugin {
}
