package com.jrummyapps.bootanimations;

import a.a.a.a.c_2;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.jrummyapps.android.MainApplication;
import com.jrummyapps.android.logging.AnalyticsLogSink;
import com.jrummyapps.android.plugin.DefaultPlugin;
import com.jrummyapps.android.plugin.Plugins;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.bootanimations.utils.PremiumManager;

public class MainApp extends MainApplication {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // This runs after super.attachBaseContext and before onCreate, so classes in secondary dex
    // files load during startup.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The tree is planted first so that log calls made during the rest of startup go through it.
    Logger.plant(new CrashReportingTree());

    // Start the reporting kits.
    c_2.a(this, new com.b.a.a_2(), new com.b.a.a.a_2());
    com.jrummyapps.android.logging.Logger.addLogSink(AnalyticsLogSink.getInstance());

    Plugins.register(DefaultPlugin.getInstance());

    com.b.a.a_2.a("GIT_SHA", "c608e72");
    com.b.a.a_2.a("BUILD_TIME", "2017-06-30T16:42Z");

    PremiumManager.loadPremium(this);
    startService(new android.content.Intent(this, com.jrummyapps.bootanimations.services.AppIndexingService.class));
  }

  /**
   * Forwards only log levels above INFO, meaning WARN, ERROR and ASSERT. Any other priority value
   * also passes.
   */
  static final class CrashReportingTree extends Logger.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
      if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
        // Verbose, debug and info logs are not reported.
        return;
      }

      com.b.a.a_2.a("priority", priority);
      com.b.a.a_2.a("tag", tag);
      com.b.a.a_2.a("message", message);

      if (t == null) {
        // No Throwable was given, so create an exception and report the message.
        Exception ex = new Exception(message);
        com.b.a.a_2.a(ex);
      } else {
        // There was a Throwable sent along with the log call, report it.
        com.b.a.a_2.a(t);
      }
    }
  }
}
