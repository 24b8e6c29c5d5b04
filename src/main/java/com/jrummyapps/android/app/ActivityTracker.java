/*
 * Tracks the foreground activity by storing a weak reference to it on each create and resume, and
 * clearing that reference when the same activity is destroyed. The single instance must be
 * registered as lifecycle callbacks before it can be read.
 */
package com.jrummyapps.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity the user currently sees, from the activity lifecycle callbacks.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

  private static final ActivityTracker INSTANCE = new ActivityTracker();

  public static ActivityTracker getInstance() {
    return INSTANCE;
  }

  /**
   * Weak, so an activity that has gone away can be garbage-collected instead of being held here.
   */
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);

  private ActivityTracker() {
  }

  /**
   * Returns the activity most recently created or resumed, or null if it has been destroyed.
   */
  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    currentActivity = new WeakReference<>(activity);
  }

  @Override public void onActivityStarted(Activity activity) {
  }

  @Override public void onActivityResumed(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  @Override public void onActivityPaused(Activity activity) {
  }

  @Override public void onActivityStopped(Activity activity) {
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
    // Only the tracked activity clears the reference, so destroying an older activity after a
    // newer one resumed leaves the newer one in place.
    if (currentActivity.get() == activity) {
      currentActivity = new WeakReference<>(null);
    }
  }
}
