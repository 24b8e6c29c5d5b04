/*
 * Provides a single scheduled thread pool, sized to the number of processors, that is shared
 * through a static field and runInBackground.
 */
package com.jrummyapps.android.util;

import android.os.Build;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class BackgroundExecutor {

  public static final ScheduledExecutorService backgroundExecutor;

  static {
    ScheduledThreadPoolExecutor executor =
        new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());
    // From API 21 on, cancelled scheduled tasks are removed from the queue at once.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
      executor.setRemoveOnCancelPolicy(true);
    }
    // The wrapper hides the pool's configuration methods from callers.
    backgroundExecutor = Executors.unconfigurableScheduledExecutorService(executor);
  }

  public static void runInBackground(Runnable runnable) {
    backgroundExecutor.execute(runnable);
  }
}
