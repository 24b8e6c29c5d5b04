/*
 * Keeps the user's favorite animations as md5 strings in a synchronized set that remembers
 * insertion order. The set is filled once, from a private preferences file, when the instance is
 * built. add and remove change only that set and the animation's own flag. Nothing reaches the
 * preferences until saveAsync writes a snapshot on a background thread, so callers batch their
 * changes and then save once.
 */
package com.jrummyapps.bootanimations.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.BackgroundExecutor;
import com.jrummyapps.bootanimations.models.BootAnimation;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's favorite animations, by md5, kept in their own preferences file across starts.
 */
public class Favorites {

  private static final String PREFS_NAME = "favorites";
  private static final String KEY_MD5S = "md5s";

  private static Favorites instance;

  public static synchronized Favorites getInstance() {
    // The context is compared by identity, so any other object returned by AppContext causes a
    // fresh load from its preferences.
    if (instance == null || instance.context != AppContext.getContext()) {
      // one instance per application context (a new application reads its own preferences)
      instance = new Favorites(AppContext.getContext());
    }
    return instance;
  }

  private final Context context;
  private final SharedPreferences preferences;
  /**
   * Single calls are locked by the wrapper, but iterating the set is not, which is why getMd5s
   * takes the lock itself.
   */
  private final Set<String> md5s = Collections.synchronizedSet(new LinkedHashSet<String>());

  private Favorites(Context context) {
    this.context = context;
    preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // The stored set is copied in rather than kept, because a set returned by getStringSet must
    // not be changed; a missing key loads nothing.
    md5s.addAll(preferences.getStringSet(KEY_MD5S, Collections.<String>emptySet()));
  }

  public boolean contains(BootAnimation animation) {
    // An animation without an md5 is never reported as a favorite.
    return animation.md5 != null && md5s.contains(animation.md5);
  }

  public boolean isFavorite(BootAnimation animation) {
    return contains(animation);
  }

  public Set<String> getMd5s() {
    // The copy is made while holding the set's own lock, so a concurrent add or remove cannot
    // break the iteration and callers get a set they may change freely.
    synchronized (md5s) {
      return new LinkedHashSet<>(md5s);
    }
  }

  public Favorites add(BootAnimation animation) {
    // Memory only: call saveAsync after add or remove to keep the change across starts; returning
    // this allows add(a).saveAsync().
    md5s.add(animation.md5);
    animation.setFavorite(true);
    return this;
  }

  public Favorites remove(BootAnimation animation) {
    md5s.remove(animation.md5);
    animation.setFavorite(false);
    return this;
  }

  public void saveAsync() {
    // The snapshot is taken on the caller's thread, so changes made after this call do not leak
    // into this write, and preferences receive a set nothing else holds.
    final Set<String> snapshot = new HashSet<>(getMd5s());
    BackgroundExecutor.runInBackground(new Runnable() {
      @Override
      public void run() {
        preferences.edit().putStringSet(KEY_MD5S, snapshot).commit();
      }
    });
  }

  public static class FavoriteEvent {

    public final BootAnimation animation;

    public FavoriteEvent(BootAnimation animation) {
      this.animation = animation;
    }
  }
}
