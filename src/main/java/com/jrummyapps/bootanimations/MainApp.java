/*
 * Application subclass that sets up app-wide services at process start. It enables multidex,
 * routes warning-and-above log calls into crash reports, starts the reporting kits, adds an
 * analytics log sink and registers the default plugin. It then tags reports with build
 * identifiers, loads premium state and starts the app indexing service.
 */
package com.jrummyapps.bootanimations;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.jrummyapps.android.MainApplication;
import com.jrummyapps.android.logging.AnalyticsLogSink;
import com.jrummyapps.android.plugin.DefaultPlugin;
import com.jrummyapps.android.plugin.Plugins;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.bootanimations.utils.PremiumManager;

import io.fabric.sdk.android.Fabric;

public class MainApp extends MainApplication {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs in attachBaseContext so that the secondary dex files are installed before onCreate or
    // any other code can need their classes.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.plant(new CrashReportingTree());

    // Start the reporting kits.
    Fabric.with(this, new Crashlytics(), new Answers());
    // Fully qualified because a different Logger class is imported for the crash-reporting tree.
    com.jrummyapps.android.logging.Logger.addLogSink(AnalyticsLogSink.getInstance());

    Plugins.register(DefaultPlugin.getInstance());

    // Build identifiers are attached as custom keys so that every crash report can be matched to
    // the build it came from.
    Crashlytics.setString("GIT_SHA", "c608e72");
    Crashlytics.setString("BUILD_TIME", "2017-06-30T16:42Z");

    PremiumManager.loadPremium(this);
    startService(new android.content.Intent(this, com.jrummyapps.bootanimations.services.AppIndexingService.class));
  }

  static final class CrashReportingTree extends Logger.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
      // Any other priority, such as WARN, ERROR or ASSERT, goes on to be reported.
      if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
        // Verbose, debug and info logs are not reported.
        return;
      }

      // These keys are overwritten on each reported call, so a report carries the values from the
      // latest one.
      Crashlytics.setInt("priority", priority);
      Crashlytics.setString("tag", tag);
      Crashlytics.setString("message", message);

      if (t == null) {
        // No Throwable was given, so create an exception and report the message.
        Exception ex = new Exception(message);
        Crashlytics.logException(ex);
      } else {
        // There was a Throwable sent along with the log call, report it.
        Crashlytics.logException(t);
      }
    }
  }
}
