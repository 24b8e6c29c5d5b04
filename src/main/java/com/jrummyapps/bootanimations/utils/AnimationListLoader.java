/*
 * Loads the list of boot animations from the server on a background thread via `BackgroundTask`,
 * parses the JSON with Gson and marks each entry as a favorite or not from `Favorites`. The result
 * passes through `onResult` to `deliverResult`, which keeps any non-null list in a static cache
 * shared by all instances and posts a `ListLoadedEvent` on the default EventBus. `cacheAge` is
 * handed to `HttpRequests.executeCached`, and `load()` always starts a fresh instance with the
 * default age of 2.
 */
package com.jrummyapps.bootanimations.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jrummyapps.android.util.HttpRequests;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.tasks.BackgroundTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class AnimationListLoader extends BackgroundTask<ArrayList<BootAnimation>> {

  /**
   * Only replaced by a non-null result, so a failed load leaves the previous list in place.
   */
  private static ArrayList<BootAnimation> cachedAnimations;
  private int cacheAge = 2;

  public static ArrayList<BootAnimation> getCachedAnimations() {
    return cachedAnimations;
  }

  public static void setCachedAnimations(ArrayList<BootAnimation> cachedAnimations) {
    AnimationListLoader.cachedAnimations = cachedAnimations;
  }

  public static void load() {
    new AnimationListLoader().execute();
  }

  public AnimationListLoader setCacheAge(int cacheAge) {
    this.cacheAge = cacheAge;
    return this;
  }

  @Override
  public void onResult(ArrayList<BootAnimation> result) {
    deliverResult(result);
  }

  public void deliverResult(ArrayList<BootAnimation> animations) {
    super.onResult(animations);
    if (animations != null) {
      setCachedAnimations(animations);
    }
    // The event is posted even when `animations` is null, so subscribers must treat a null list as
    // a failed load.
    EventBus.getDefault().post(new ListLoadedEvent(animations));
  }

  /**
   * Loads the boot animations from the server.
   */
  public ArrayList<BootAnimation> fetchAnimations() {
    ArrayList<BootAnimation> list = null;
    try {
      long startTime = System.currentTimeMillis();

      Request request = new Request.Builder().url("https://bootanimations.example/api/?animations").build();
      ResponseBody response = HttpRequests.executeCached(request, cacheAge).body();

      Gson gson = new Gson();
      Type type = new TypeToken<List<BootAnimation>>() {
      }.getType();
      list = gson.fromJson(response.string(), type);

      final Favorites favorites = Favorites.getInstance();
      for (BootAnimation animation : list) {
        animation.setFavorite(favorites.contains(animation));
      }

      // loading takes at least 550 ms
      long delta = System.currentTimeMillis() - startTime;
      Log.i("BootAnimations", "Time loading boot animations: " + delta);
      // Pads the call to a minimum of 550 ms; for example, a load that took 200 ms sleeps for
      // another 350 ms.
      if (delta < 550) {
        Thread.sleep(550 - delta);
      }
    } catch (Exception e) {
      Logger.logException(e);
      // Any failure here, such as a network, parsing or favorites error or an interrupted sleep,
      // yields null rather than a partial list.
      list = null;
    }
    return list;
  }

  @Override
  public ArrayList<BootAnimation> doInBackground() {
    return fetchAnimations();
  }

  public static class ListLoadedEvent {

    public final ArrayList<BootAnimation> animations;

    public ListLoadedEvent(ArrayList<BootAnimation> animations) {
      this.animations = animations;
    }
  }
}
