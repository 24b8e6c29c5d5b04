package com.jrummyapps.android.app;

import android.app.Application;
import android.content.Context;

/**
 * The application that sets up {@link AppContext} and {@link ActivityTracker} before anything else reads them.
 */
public class BaseApplication extends Application {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    AppContext.init(this);
  }

  @Override
  public void onCreate() {
    AppContext.init(this);
    super.onCreate();
    registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
  }
}
