/*
 * Defines the launcher screen as a tabbed activity. The tab framework asks it for titles, colours
 * and a fragment for each position. TITLES and COLORS are parallel arrays of six, in the same
 * order that createFragment handles the positions. onCreate wires the floating menu's two actions
 * and then starts loading the animation list once the pager has been laid out.
 */
package com.jrummyapps.bootanimations.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.tabs.TabbedActivity;
import com.jrummyapps.android.widget.fab.FloatingActionsMenu;
import com.jrummyapps.bootanimations.dialogs.RebootDialog;
import com.jrummyapps.bootanimations.fragments.BaseAnimationListFragment;
import com.jrummyapps.bootanimations.fragments.CrossPromoFragment;
import com.jrummyapps.bootanimations.fragments.SearchFragment;
import com.jrummyapps.bootanimations.fragments.SortedAnimationListFragment;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;

/**
 * The launcher: tabs of the catalog (by popularity, by fit to this screen, shuffled), the
 * favorites, search and more apps, with a floating menu for the backups and the reboot dialog.
 */
public class MainActivity extends TabbedActivity {

  /**
   * Tab titles by position; the order must match COLORS and the cases in createFragment.
   */
  private static final int[] TITLES = {
      R.string.tab_popular, R.string.tab_best_fit, R.string.tab_shuffle,
      R.string.tab_favorites, R.string.tab_search, R.string.tab_more_apps
  };

  /**
   * Colour resources per tab, in the same order as TITLES; getTabColors resolves them to colour
   * ints.
   */
  private static final int[] COLORS = {
      R.color.tab_popular, R.color.tab_best_fit, R.color.tab_shuffle,
      R.color.tab_favorites, R.color.tab_search, R.color.tab_more_apps
  };

  @Override
  protected int getLayoutId() {
    return R.layout.bootani__activity_main;
  }

  @Override
  protected Fragment createFragment(int position) {
    // Positions 0 to 2 share one fragment class and pass their position on to it; position 5 and
    // any higher position fall to the default and get the cross-promotion fragment.
    switch (position) {
      case 0:
      case 1:
      case 2:
        return BaseAnimationListFragment.newInstance(position);
      case 3:
        return SortedAnimationListFragment.newSortedInstance(0);
      case 4:
        return SearchFragment.newInstance();
      default:
        return CrossPromoFragment.newInstance();
    }
  }

  @Override
  protected int getBackgroundColor(int position) {
    // The background is the theme's primary colour for every tab; only the indicator changes
    // colour per tab.
    return getAppTheme().getPrimaryColor();
  }

  @Override
  protected int getIndicatorColor(int position) {
    return getTabColor(position);
  }

  @Override
  protected int[] getTitleResIds() {
    return TITLES;
  }

  @Override
  protected int[] getTabColors() {
    // Builds a new array of resolved colours on every call, leaving COLORS itself holding resource
    // ids.
    int[] colors = new int[COLORS.length];
    for (int i = 0; i < COLORS.length; i++) {
      colors[i] = ContextCompat.getColor(this, COLORS[i]);
    }
    return colors;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final FloatingActionsMenu actionsMenu = findView(R.id.floating_action_menu);
    findViewById(R.id.action_backups).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The menu is collapsed first so it is closed when the user returns from the action.
        actionsMenu.collapse();
        startActivity(new Intent(MainActivity.this, BackupsActivity.class));
      }
    });
    findViewById(R.id.action_reboot).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        actionsMenu.collapse();
        new RebootDialog().show(getFragmentManager(), "RebootDialog");
      }
    });
    // started once the pager has made the tabs, whose fragments wait for the loaded event
    getPager().post(new Runnable() {
      @Override
      public void run() {
        AnimationListLoader.load();
      }
    });
  }
}
