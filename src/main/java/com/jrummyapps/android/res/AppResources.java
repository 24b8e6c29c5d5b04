/*
 * Gathers two layout ids and two view ids from the library's R class into nested constant holders,
 * so callers refer to them through one class.
 */
package com.jrummyapps.android.res;

import com.jrummyapps.android.resources.R;

/**
 * The library's own layouts and view ids.
 */
public final class AppResources {

  public static final class LayoutIds {

    public static final int viewpager = R.layout.viewpager;
    public static final int tabbarview = R.layout.tabbarview;
  }

  public static final class ViewIds {

    public static final int pager = R.id.pager;
    public static final int tab_bar = R.id.tab_bar;
  }
}
