/*
 * Shows the saved boot animation backups in a grid, filled and updated from EventBus events posted
 * by ImportAnimationTask and DeleteAnimationTask. onCreate registers with the default bus before
 * restoreState can start a load, so the LoadedEvent delivered on the main thread reaches this
 * activity, and onDestroy unregisters. The adapter's list is the shared state: a load replaces it,
 * an import adds to it and a delete removes from it. The list and the grid scroll state go into
 * the saved bundle so a recreated activity can skip reloading. The floating button starts a
 * backup, and its tag marks one as running.
 */
package com.jrummyapps.bootanimations.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.theme.activity.BaseActivity;
import com.jrummyapps.android.util.Toaster;
import com.jrummyapps.android.widget.AnimatedSvgView;
import com.jrummyapps.android.widget.cpb.CircularProgressBar;
import com.jrummyapps.android.widget.fab.FloatingActionButton;
import com.jrummyapps.android.widget.observablescrollview.ObservableGridView;
import com.jrummyapps.bootanimations.adapters.BootAnimationAdapter;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;
import com.jrummyapps.bootanimations.utils.DeleteAnimationTask;
import com.jrummyapps.bootanimations.utils.ImportAnimationTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupsActivity extends BaseActivity {

  /**
   * Both bundle keys are prefixed with the class name, so they cannot clash with keys the base
   * class writes into the same bundle.
   */
  private static final String ANIMATIONS_KEY = BackupsActivity.class.getName() + "#animations";
  private static final String GRIDVIEW_KEY = BackupsActivity.class.getName() + "#gridview";


  private ObservableGridView gridView;
  private CircularProgressBar progressBar;
  private SwipeRefreshLayout swipeRefresh;
  private AnimatedSvgView svgView;
  FloatingActionButton fab;
  /**
   * Created with the activity and never replaced, so restoreState and every event handler work on
   * the same adapter that onCreate attaches to the grid.
   */
  private final BootAnimationAdapter adapter = new BootAnimationAdapter();

  private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
      // A pull-to-refresh only starts a new load; the LoadedEvent handler stops the spinner and
      // replays the grid's layout animation.
      ImportAnimationTask.loadAnimations();
    }
  };

  // Sorts the newest animations first.
  private static final Comparator<BootAnimation> DATE_ADDED_COMPARATOR =
      new Comparator<BootAnimation>() {
        @Override
        public int compare(BootAnimation lhs, BootAnimation rhs) {
          // Orders by dateAdded descending without subtracting: for lhs 100 and rhs 200, lhs is
          // smaller, so 1 is returned and the animation added at 200 sorts first.
          return lhs.dateAdded < rhs.dateAdded ? 1 : (lhs.dateAdded > rhs.dateAdded ? -1 : 0);
        }
      };


  /**
   * With no bundle this is a first launch and a fresh load is started; with a bundle the saved
   * list is reused instead of reloading.
   */
  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      ArrayList<BootAnimation> animations =
          savedInstanceState.getParcelableArrayList(ANIMATIONS_KEY);
      Parcelable gridViewState = savedInstanceState.getParcelable(GRIDVIEW_KEY);

      // Both the list and the grid state must be present; if a bundle exists but lacks either one,
      // nothing is restored and no load is started.
      if (gridViewState != null && animations != null) {

        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        svgView.setVisibility(View.GONE);
        fab.show();

        adapter.setAnimations(animations);
        adapter.notifyDataSetChanged();

        // The scroll state is applied after the adapter has its data, so the saved position refers
        // to rows that exist.
        gridView.onRestoreInstanceState(gridViewState);
      }
    } else {
      ImportAnimationTask.loadAnimations();
    }
  }

  @Override
  public int getThemeResource() {
    return getAppTheme().getActivityTheme();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration comes before restoreState, so a LoadedEvent from the load started there is not
    // missed.
    EventBus.getDefault().register(this);
    setContentView(R.layout.bootani__activity_backups);

    swipeRefresh = findView(R.id.swipe_refresh_layout);
    gridView = findView(R.id.observable_grid_view);
    progressBar = findView(R.id.circular_progress_bar);
    svgView = findView(R.id.animated_svg_view);
    fab = findView(R.id.floating_action_button);

    gridView.setAdapter(adapter);
    fab.setOnClickListener(fabClickListener);
    swipeRefresh.setOnRefreshListener(refreshListener);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    restoreState(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, R.id.action_settings, 0, R.string.settings)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  private final View.OnClickListener fabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // An existing backup blocks a new one and only shows a snackbar.
      if (BootAnimationUtils.isBackupPresent()) {
        Snackbar snackbar =
            Snackbar.make(findView(R.id.coordinator_layout), R.string.the_backup_already_exists,
                Snackbar.LENGTH_LONG);
        // The default snackbar text colour is overridden to white.
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
      } else if (fab.getTag() == null) {
        fab.setTag(1);
        ImportAnimationTask.createBackup();
      }
    }
  };

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DeleteAnimationTask.DeletedEvent event) {
    // Removes the deleted animation from the adapter's list. When the last one is gone, the
    // empty-state SVG is shown and started.
    adapter.getAnimations().remove(event.animation);
    adapter.notifyDataSetChanged();
    if (adapter.getCount() == 0) {
      svgView.setVisibility(View.VISIBLE);
      svgView.start();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(ImportAnimationTask.LoadAnimationsTask.LoadedEvent event) {

    progressBar.setVisibility(View.GONE);
    // The layout animation is replayed only when the load came from a swipe refresh, not on the
    // first load.
    if (swipeRefresh.isRefreshing()) {
      swipeRefresh.setRefreshing(false);
      gridView.scheduleLayoutAnimation();
    }

    // The incoming list is sorted newest first before the adapter receives it.
    Collections.sort(event.animations, DATE_ADDED_COMPARATOR);
    adapter.setAnimations(event.animations);
    adapter.notifyDataSetChanged();

    if (!fab.isShown()) {
      fab.show();
    }

    // An empty result shows the animated SVG as the empty state; otherwise the grid is shown and
    // the SVG hidden.
    if (adapter.getCount() == 0) {
      svgView.setVisibility(View.VISIBLE);
      svgView.start();
    } else {
      gridView.setVisibility(View.VISIBLE);
      svgView.setVisibility(View.GONE);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(ImportAnimationTask.ImportedEvent event) {
    // The tag is cleared whether or not the backup worked, so the floating button can start
    // another one.
    if (fab.getTag() != null) {
      fab.setTag(null);
    }

    ArrayList<BootAnimation> animations = adapter.getAnimations();

    // Without a loaded list, or with no animation in the event, the backup counts as failed and
    // only a toast is shown.
    if (animations == null || event.animation == null) {
      Toaster.showToast(R.string.error_creating_backup);
    } else {
      // Appending and then re-sorting places the new backup by its dateAdded, at the top when it
      // is the newest.
      animations.add(event.animation);
      Collections.sort(animations, DATE_ADDED_COMPARATOR);
      adapter.notifyDataSetChanged();
      svgView.setVisibility(View.GONE);
      gridView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;

      case R.id.action_settings:
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These two values are exactly what restoreState needs to rebuild the screen without a reload.
    outState.putParcelable(GRIDVIEW_KEY, gridView.onSaveInstanceState());
    outState.putParcelableArrayList(ANIMATIONS_KEY, adapter.getAnimations());
  }
}
