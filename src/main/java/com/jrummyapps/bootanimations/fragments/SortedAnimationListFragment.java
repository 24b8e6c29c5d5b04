/*
 * Lists only the cached animations that are marked as favorites, reusing the base fragment's
 * layout, refresh and event handling. Its load task filters the cache through Favorites and sorts
 * the result, without the base class's filter or duplicate removal. Favorite, download-completed
 * and deleted events edit the adapter's list directly instead of re-running the load, and the
 * options menu stays empty.
 */
package com.jrummyapps.bootanimations.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jrummyapps.android.animations.ViewAnimation;
import com.jrummyapps.android.downloader.events.DownloadCompletedEvent;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;
import com.jrummyapps.bootanimations.utils.AnimationSorter;
import com.jrummyapps.bootanimations.utils.DeleteAnimationTask;
import com.jrummyapps.bootanimations.utils.Favorites;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SortedAnimationListFragment extends BaseAnimationListFragment {

  /**
   * Uses the same argument key as the base newInstance, so onViewCreated reads the sort the same
   * way.
   */
  public static SortedAnimationListFragment newSortedInstance(int sort) {
    SortedAnimationListFragment f = new SortedAnimationListFragment();
    Bundle args = new Bundle();
    args.putInt("com.jrummyapps.bootanimations.SORT_ORDER", sort);
    f.setArguments(args);
    return f;
  }

  @Override
  protected AsyncTask<ArrayList<BootAnimation>, Void, ArrayList<BootAnimation>> createLoadTask() {
    return new BootAnimationLoadTask() {
      @SafeVarargs
      @Override
      protected final ArrayList<BootAnimation> doInBackground(ArrayList<BootAnimation>... params) {
        try {
          ArrayList<BootAnimation> favorites = new ArrayList<>();
          Favorites favoritesManager = Favorites.getInstance();
          // A null cache throws here; the exception is logged and the null result makes
          // showResults do nothing.
          for (BootAnimation animation : params[0]) {
            if (favoritesManager.isFavorite(animation)) {
              favorites.add(animation);
            }
          }
          AnimationSorter.sortAnimations(favorites, sortOrder);
          return favorites;
        } catch (Exception e) {
          Crashlytics.logException(e);
        }
        return null;
      }
    };
  }

  @Override
  public void onEventMainThread(AnimationListLoader.ListLoadedEvent event) {
    if (!isAdded()) return;
    endRefreshSlideOut();
    if (swipeRefreshLayout.isRefreshing()) {
      swipeRefreshLayout.setRefreshing(false);
      if (event.animations != null) {
        gridView.scheduleLayoutAnimation();
      }
    }
    if (event.animations == null) {
      progressBar.setVisibility(View.GONE);
      gridView.setVisibility(View.GONE);
      if (!actionsMenu.isShown()) {
        ViewAnimation.SLIDE_IN_UP.builder().showOnStart().playOn(actionsMenu);
      }
    } else {
      gridView.setVisibility(View.VISIBLE);
      svgView.setVisibility(View.GONE);
      if (progressBar.getVisibility() == View.VISIBLE) {
        ViewAnimation.FADE_OUT.builder().hideOnFinish().playOn(progressBar);
      }
      if (!actionsMenu.isShown()) {
        ViewAnimation.SLIDE_IN_UP.builder().showOnStart().playOn(actionsMenu);
      }
      loadAnimations();
    }
    getActivity().invalidateOptionsMenu();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(Favorites.FavoriteEvent event) {
    // Only animations present in the cache are acted on, and the adapter's list is changed in
    // place rather than reloaded.
    ArrayList<BootAnimation> animations = AnimationListLoader.getCachedAnimations();
    if (animations == null) return;
    for (BootAnimation a : animations) {
      if (a.equals(event.animation)) {
        // The event's animation decides between add and remove by its current favorite state.
        if (event.animation.isFavorite()) {
          adapter.getAnimations().add(event.animation);
        } else {
          adapter.getAnimations().remove(event.animation);
        }
        adapter.notifyDataSetChanged();
        break;
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(DownloadCompletedEvent event) {
    ArrayList<BootAnimation> animations = AnimationListLoader.getCachedAnimations();
    if (animations == null) return;
    String folderName = event.download.getDestinationFile().getParentFile().getName();
    for (BootAnimation animation : animations) {
      // The zip is saved in a folder named by the animation's md5. A finished download therefore marks
      // that animation as a favorite and shows it here, unless it is already a favorite.
      if (animation.md5.equals(folderName)) {
        if (!animation.isFavorite()) {
          // Saving runs asynchronously while the adapter list is updated at once.
          Favorites.getInstance().add(animation).saveAsync();
          adapter.getAnimations().add(animation);
          adapter.notifyDataSetChanged();
        }
        break;
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(DeleteAnimationTask.DeletedEvent event) {
    // Runs on every deleted event, even with no cache, removing the animation from both the
    // favorites and the shown list.
    Favorites.getInstance().remove(event.animation).saveAsync();
    adapter.getAnimations().remove(event.animation);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // This list shows no options menu.
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
  }
}
