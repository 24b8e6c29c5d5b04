/*
 * Shows boot animations in a grid with pull-to-refresh, building the visible list from the cached
 * animation list on a background task. onViewCreated wires the views, gives the grid either the
 * plain adapter or a native-ad wrapper around it, and restores any saved grid state. A refresh
 * resets the filter, hides the grid and starts an AnimationListLoader, and the ListLoadedEvent
 * handler then shows either the grid or an error view. Each load copies the cache, sorts it, may
 * remove duplicates and filters it off the main thread, then hands the result to the shared
 * adapter. Subclasses change what is listed by overriding createLoadTask.
 */
package com.jrummyapps.bootanimations.fragments;

import android.animation.Animator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.animations.ViewAnimation;
import com.jrummyapps.android.ui.fragments.BaseFragment;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.android.util.Toaster;
import com.jrummyapps.android.widget.AnimatedSvgView;
import com.jrummyapps.android.widget.cpb.CircularProgressBar;
import com.jrummyapps.android.widget.fab.FloatingActionsMenu;
import com.jrummyapps.android.widget.observablescrollview.ObservableGridView;
import com.jrummyapps.android.widget.observablescrollview.ObservableScrollViewCallbacks;
import com.jrummyapps.android.widget.observablescrollview.ScrollState;
import com.jrummyapps.bootanimations.adapters.BootAnimationAdapter;
import com.jrummyapps.bootanimations.dialogs.FilterDialog;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.AnimationFilter;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;
import com.jrummyapps.bootanimations.utils.AnimationSorter;
import com.jrummyapps.bootanimations.utils.PremiumManager;
import com.jrummyapps.bootanimations.utils.ScrollStateHelper;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.RequestParameters.NativeAdAsset;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.EnumSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseAnimationListFragment extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

  /**
   * Lives as long as the fragment and is filled by BootAnimationLoadTask; when ads are on, the
   * grid is given adAdapter wrapping this one instead.
   */
  protected final BootAnimationAdapter adapter = new BootAnimationAdapter();
  protected SwipeRefreshLayout swipeRefreshLayout;
  protected ObservableGridView gridView;
  protected CircularProgressBar progressBar;
  protected AnimatedSvgView svgView;
  /**
   * Found in the activity's view tree in onViewCreated, not in this fragment's layout.
   */
  protected FloatingActionsMenu actionsMenu;
  protected int sortOrder;
  private MoPubAdAdapter adAdapter;
  /**
   * Null until a refresh finds the menu visible and starts the slide-out.
   */
  private Animator refreshSlideOut;

  /**
   * The sort value goes into the arguments so it is kept when the framework re-creates the
   * fragment; onViewCreated reads it back under the same key.
   */
  public static BaseAnimationListFragment newInstance(int sort) {
    BaseAnimationListFragment f = new BaseAnimationListFragment();
    Bundle args = new Bundle();
    args.putInt("com.jrummyapps.bootanimations.SORT_ORDER", sort);
    f.setArguments(args);
    return f;
  }

  /**
   * Sets up ads on the listing.
   */
  private void setupAds() {
    // One binder maps the native ad layout's views, so both renderers below fill the same views.
    ViewBinder viewBinder =
        new ViewBinder.Builder(R.layout.native_ad_layout)
            .iconImageId(R.id.main_image)
            .titleId(R.id.ad_title)
            .callToActionId(R.id.action_button)
            .textId(R.id.ad_text)
            .privacyInformationIconImageId(R.id.privacy_icon)
            .build();

    final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(viewBinder);
    final MoPubStaticNativeAdRenderer moPubRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

    final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

    // Wraps the animation adapter; where ads go in the grid is decided by server positioning.
    adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
    adAdapter.registerAdRenderer(moPubRenderer);
    adAdapter.registerAdRenderer(facebookAdRenderer);

    EnumSet<NativeAdAsset> desiredAssets = EnumSet.of(NativeAdAsset.TITLE,
        NativeAdAsset.TEXT,
        NativeAdAsset.ICON_IMAGE,
        NativeAdAsset.CALL_TO_ACTION_TEXT);

    RequestParameters requestParameters = new RequestParameters.Builder()
        .desiredAssets(desiredAssets)
        .build();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    // Registered for the fragment's whole life rather than only while its view exists, so events
    // can arrive while no view is present.
    EventBus.getDefault().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.bootani__fragment_list, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // adAdapter is set only when ads were set up, so for premium users there is nothing to
    // destroy.
    if (adAdapter != null) {
      adAdapter.destroy();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(FilterDialog.FilterChangedEvent event) {
    // A filter change re-runs the load task over the cached list; no new AnimationListLoader is
    // started.
    loadAnimations();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(AnimationListLoader.ListLoadedEvent event) {
    if (!isAdded()) return;
    // Ending the slide-out first lets its hide-on-finish take effect now, so the isShown checks
    // below see the menu hidden and slide it back in.
    endRefreshSlideOut();
    // The layout animation plays only when a pull-to-refresh gets a list back.
    if (swipeRefreshLayout.isRefreshing()) {
      swipeRefreshLayout.setRefreshing(false);
      if (event.animations != null) {
        gridView.scheduleLayoutAnimation();
      }
    }
    // A null list is the failure case: the SVG view takes the grid's place, its animation starts
    // and an error toast is shown.
    if (event.animations == null) {
      progressBar.setVisibility(View.GONE);
      svgView.setVisibility(View.VISIBLE);
      gridView.setVisibility(View.GONE);
      if (!actionsMenu.isShown()) {
        ViewAnimation.SLIDE_IN_UP.builder().showOnStart().playOn(actionsMenu);
      }
      svgView.start();
      Toaster.showToast(R.string.error_loading_data);
    } else {
      gridView.setVisibility(View.VISIBLE);
      svgView.setVisibility(View.GONE);
      if (progressBar.getVisibility() == View.VISIBLE) {
        ViewAnimation.FADE_OUT.builder().hideOnFinish().playOn(progressBar);
      }
      if (!actionsMenu.isShown()) {
        ViewAnimation.SLIDE_IN_UP.builder().showOnStart().playOn(actionsMenu);
      }
      // Rebuilds the visible list from the cache with the current sort order and filter.
      loadAnimations();
    }
    // Filter is offered once the grid shows.
    getActivity().invalidateOptionsMenu();
  }

  /**
   * Ends the floating menu's slide-out that a refresh started, so that an answer that comes sooner
   * can bring the menu back.
   */
  protected void endRefreshSlideOut() {
    if (refreshSlideOut != null && refreshSlideOut.isRunning()) {
      refreshSlideOut.end();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_filter:
        FilterDialog dialog = FilterDialog.newInstance();
        dialog.show(getFragmentManager(), "BootAnimationFilterDialog");
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.bootani__list_fragment, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The filter item is visible only when the grid is shown and a cached list exists; the
    // invalidateOptionsMenu call in the list handler re-runs this after each load.
    menu.findItem(R.id.action_filter).setVisible(gridView.getVisibility() == View.VISIBLE
        && AnimationListLoader.getCachedAnimations() != null);
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRefresh() {
    // Resetting the filter means the refreshed list is shown unfiltered.
    AnimationFilter.getInstance().reset();
    if (actionsMenu.getVisibility() == View.VISIBLE) {
      refreshSlideOut = ViewAnimation.SLIDE_OUT_DOWN.builder().duration(500).hideOnFinish().playOn(actionsMenu);
    }
    // Both the grid and the error SVG stay hidden until the list handler decides which to show.
    gridView.setVisibility(View.GONE);
    svgView.setVisibility(View.GONE);
    // Runs on AsyncTask's default executor, unlike the sort-and-filter tasks, which use the thread
    // pool.
    new AnimationListLoader().setCacheAge(3).execute();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gridView != null) {
      Parcelable listState = gridView.onSaveInstanceState();
      // Saved under the key restoreState reads; nothing is saved if the view was never created.
      outState.putParcelable("com.jrummyapps.bootanimations.STATE_GRIDVIEW", listState);
    }
  }

  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
  }

  @Override
  public void onDownMotionEvent() {
  }

  @Override
  public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    if (actionsMenu == null) return;
    // While the fast-scroll state is 2, the menu is left as it is.
    if (ScrollStateHelper.getFastScrollState(gridView) == 2)
      return;

    // An UP state hides the menu if shown and a DOWN state shows it if hidden; any other state
    // changes nothing.
    if (scrollState == ScrollState.UP) {
      if (actionsMenu.isShown()) {
        ViewAnimation.SLIDE_OUT_DOWN.builder().duration(500).hideOnFinish().playOn(actionsMenu);
      }
    } else if (scrollState == ScrollState.DOWN) {
      if (!actionsMenu.isShown()) {
        ViewAnimation.SLIDE_IN_UP.builder().duration(500).showOnStart().playOn(actionsMenu);
      }
    }
  }

  public void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState == null) return;

    Parcelable savedGridState = savedInstanceState.getParcelable("com.jrummyapps.bootanimations.STATE_GRIDVIEW");

    // A saved grid state means a list was on screen before, so the grid is shown at once, with no
    // progress bar, and refilled from the cache.
    if (savedGridState != null) {
      gridView.setVisibility(View.VISIBLE);
      svgView.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);

      if (!actionsMenu.isShown()) {
        ViewAnimation.SLIDE_IN_UP.builder().showOnStart().playOn(actionsMenu);
      }
      loadAnimations();
      gridView.onRestoreInstanceState(savedGridState);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    swipeRefreshLayout = findView(R.id.swipe_refresh_layout);
    gridView = findView(R.id.observable_grid_view);
    progressBar = findView(R.id.circular_progress_bar);
    svgView = findView(R.id.animated_svg_view);
    actionsMenu = (FloatingActionsMenu) getActivity().findViewById(R.id.floating_action_menu);

    // Throws if the fragment was made without arguments, since getArguments() then returns null.
    sortOrder = getArguments().getInt("com.jrummyapps.bootanimations.SORT_ORDER");

    swipeRefreshLayout.setOnRefreshListener(this);
    gridView.setScrollViewCallbacks(this);

    // Non-premium users get a new adAdapter each time the view is created; onDestroyView destroys
    // it.
    if (!PremiumManager.isPremium()) {
      setupAds();
      gridView.setAdapter(adAdapter);
    } else {
      gridView.setAdapter(adapter);
    }

    swipeRefreshLayout.setColorSchemeColors(getAppTheme().getAccentColor());

    // Must run after every view field above is set, because restoreState touches the grid, SVG
    // view, progress bar and menu.
    restoreState(savedInstanceState);
  }

  /**
   * Hook for subclasses to supply a different load task; loadAnimations gets every task from here.
   */
  protected AsyncTask<ArrayList<BootAnimation>, Void, ArrayList<BootAnimation>> createLoadTask() {
    return new BootAnimationLoadTask();
  }

  /**
   * The cached list is the task's single parameter; on the thread pool executor several loads can
   * be running at once.
   */
  protected void loadAnimations() {
    createLoadTask()
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AnimationListLoader.getCachedAnimations());
  }

  /**
   * Takes the cached list in params[0] and returns the list to show, or null if any exception is
   * thrown.
   */
  protected class BootAnimationLoadTask extends AsyncTask<ArrayList<BootAnimation>, Void, ArrayList<BootAnimation>> {

    @Override
    protected ArrayList<BootAnimation> doInBackground(ArrayList<BootAnimation>... params) {
      try {
        // Works on a copy, so sorting, duplicate removal and filtering leave the cached list
        // untouched. If the cache is null, addAll throws, the catch returns null and nothing is
        // shown.
        ArrayList<BootAnimation> animations = new ArrayList<>();
        animations.addAll(params[0]);
        AnimationSorter.sortAnimations(animations, sortOrder);
        // Only sort order 1 also removes duplicates.
        if (sortOrder == 1) AnimationSorter.removeDuplicates(animations);
        AnimationFilter.getInstance().apply(animations);
        return animations;
      } catch (Exception e) {
        Logger.error(e);
        return null;
      }
    }

    @Override
    protected void onPostExecute(ArrayList<BootAnimation> bootAnimations) {
      showResults(bootAnimations);
    }

    protected void showResults(ArrayList<BootAnimation> bootAnimations) {
      // Null results, or a view already destroyed, leave the adapter as it was.
      if (bootAnimations == null || gridView == null) return;
      adapter.setAnimations(bootAnimations);
      adapter.notifyDataSetChanged();
    }
  }
}
