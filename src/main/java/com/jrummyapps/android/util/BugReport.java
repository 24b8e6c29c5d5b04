/*
 * Builds and sends an email bug report with optional logcat and device-information attachments. A
 * Builder captures the activity, recipient and flags. send() runs createEmailIntent on a
 * background thread, which writes logcat.txt and info.txt into a bugreport folder of the external
 * cache directory. It then wraps the send intent in a chooser built from the apps that handle
 * mailto. The chooser starts only if the weakly held activity is still alive.
 */
package com.jrummyapps.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.shell.Shell;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Send a bug report by email.
 */
public class BugReport {

  /**
   * Evaluated once at class load, so AppContext must already hold a context when BugReport is
   * first used; package a.b gives [BUG_REPORT][a.b].
   */
  static final String subjectTemplate = String.format("[BUG_REPORT][%s]", AppContext.getContext().getPackageName());
  /**
   * Shared by collectLogcat, writeInfoFile and clearReportDir; every report reuses the same two
   * file names here.
   */
  static final File reportDir = new File(AppContext.getContext().getExternalCacheDir(), "bugreport");

  /**
   * Held weakly so the pending background task does not keep a destroyed activity alive; a cleared
   * reference makes the chooser step do nothing.
   */
  final WeakReference<Activity> activityRef;
  private final String email;
  private final boolean includeLogcat;
  private final boolean includeInfo;
  private final String subject;
  private final String body;

  BugReport(Builder builder) {
    this.activityRef = new WeakReference<Activity>(builder.activity);
    this.email = builder.email;
    this.includeLogcat = builder.includeLogcat;
    this.includeInfo = builder.includeInfo;
    this.subject = builder.subject;
    this.body = builder.body;
  }

  public static Builder builder(Activity activity) {
    return new Builder(activity);
  }

  /**
   * LinkedHashMap keeps insertion order, so info.txt lists the app fields first and the build
   * fields after them. Not finding the app's own package is treated as impossible and rethrown
   * unchecked.
   */
  public static Map<String, String> getAppInfo() {
    Map<String, String> map = new LinkedHashMap<String, String>();

    PackageManager pm = AppContext.getContext().getPackageManager();
    PackageInfo pi;
    try {
      pi = pm.getPackageInfo(AppContext.getContext().getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("What a terrible failure");
    }
    DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
    map.put("App name", pi.applicationInfo.loadLabel(pm).toString());
    map.put("Package name", AppContext.getContext().getPackageName());
    map.put("Version name", pi.versionName);
    map.put("Version code", Integer.toString(pi.versionCode));
    map.put("Resolution", dm.heightPixels + "x" + dm.widthPixels);
    map.put("Density", dm.densityDpi + "dpi (" + DensityBucket.getDensityBucket() + ")");
    map.putAll(getBuildInfo());
    return map;
  }

  public static Map<String, String> getBuildInfo() {
    // getDeclaredFields returns fields in no particular order, so they are sorted by name,
    // ignoring case, to keep the output stable.
    Field[] declaredFields = Build.class.getDeclaredFields();
    Arrays.sort(declaredFields, new Comparator<Field>() {
      @Override
      public int compare(Field field, Field field2) {
        return field.getName().compareToIgnoreCase(field2.getName());
      }
    });
    Map<String, String> map = new LinkedHashMap<String, String>();
    for (Field field : declaredFields) {
      int modifiers = field.getModifiers();
      if (!Modifier.isPublic(modifiers)) continue;
      if (!Modifier.isStatic(modifiers)) continue;
      if (!Modifier.isFinal(modifiers)) continue;
      if (field.getName().equals("IS_DEBUGGABLE")) continue;
      String value = null;
      try {
        if (String.class.isAssignableFrom(field.getType())) {
          value = (String) field.get(null);
        } else if (String[].class.isAssignableFrom(field.getType())) {
          // A String array such as {x86, armeabi} becomes "x86, armeabi" once the surrounding
          // brackets are stripped.
          value = Arrays.toString((String[]) field.get(null));
          if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
          }
        } else if (long.class.isAssignableFrom(field.getType())) {
          // Field.get boxes primitive long and boolean values, hence the casts; fields of any
          // other type leave value null and are dropped below.
          value = Long.toString((Long) field.get(null));
        } else if (boolean.class.isAssignableFrom(field.getType())) {
          value = Boolean.toString((Boolean) field.get(null));
        }
      } catch (Exception e) {
        continue;
      }
      // Empty values and the literal unknown are omitted, and underscores become spaces, so
      // CPU_ABI is stored as CPU ABI.
      if (!TextUtils.isEmpty(value) && !value.equals("unknown")) {
        map.put(field.getName().replaceAll("_", " "), value);
      }
    }
    return map;
  }

  /**
   * Called on the main thread, the recursive delete runs on a new thread; called elsewhere, it
   * runs synchronously and is finished on return.
   */
  public static void clearReportDir() {
    Runnable runnable = new Runnable() {
      public void run() {
        FileUtils.deleteRecursively(reportDir);
      }
    };
    if (Looper.myLooper() == Looper.getMainLooper()) {
      new Thread(runnable).start();
    } else {
      runnable.run();
    }
  }

  /**
   * Returns the path even when nothing was written, so callers check exists and canRead. With
   * READ_LOGS it copies the output of logcat -d itself; otherwise it asks a root shell to dump
   * into the file.
   */
  private LocalFile collectLogcat() throws IOException {
    reportDir.mkdirs();
    LocalFile logcatFile = new LocalFile(reportDir, "logcat.txt");
    if (ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.READ_LOGS)
        == PackageManager.PERMISSION_GRANTED) {
      Process process = Runtime.getRuntime().exec("logcat -d");
      BufferedInputStream in = new BufferedInputStream(process.getInputStream());
      BufferedOutputStream out = null;
      try {
        out = new BufferedOutputStream(new FileOutputStream(logcatFile));
        IoUtils.copy(in, out);
      } finally {
        IoUtils.closeQuietly(in);
        IoUtils.closeQuietly(out);
      }
    } else if (RootAccess.isAvailable()) {
      // The path is quoted so that a directory containing spaces stays one argument to logcat -f.
      Shell.ROOT.run(new String[]{"logcat -d -f \"" + logcatFile + "\""});
    }
    return logcatFile;
  }

  /**
   * Each map entry becomes one "Key: value" line. An IOException is swallowed and the file is
   * still returned, so the exists and canRead check in createEmailIntent decides whether it is
   * attached.
   */
  private LocalFile writeInfoFile() {
    reportDir.mkdirs();
    LocalFile infoFile = new LocalFile(reportDir, "info.txt");
    Map<String, String> info = getAppInfo();
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : info.entrySet()) {
      sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
    }
    if (infoFile.exists()) {
      infoFile.delete();
    }
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(infoFile));
      writer.write(sb.toString());
    } catch (IOException e) {
      return infoFile;
    } finally {
      IoUtils.closeQuietly(writer);
    }
    return infoFile;
  }

  /**
   * Lets the user send the bug report to the developer in an email
   */
  public void send() {
    AsyncTask<Void, Void, Intent> askToSendTask = new AsyncTask<Void, Void, Intent>() {

      @Override
      protected Intent doInBackground(Void... params) {
        Intent intent = createEmailIntent();
        // Targets come from the apps that handle a mailto URI for the recipient, not from the
        // broader send intent.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        List<ResolveInfo> infoList = AppContext.getContext().getPackageManager().queryIntentActivities(mailIntent, 0);
        if (!infoList.isEmpty()) {
          List<Intent> targetShareIntents = new ArrayList<Intent>();
          for (ResolveInfo info : infoList) {
            String targetPackageName = info.activityInfo.packageName;
            // The same intent is changed for each app and copied at the end of each pass, so each
            // copy names exactly one package.
            intent.setPackage(targetPackageName);
            List<Parcelable> parcelableArrayListExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // From API 24, each target package is granted read access to every attachment URI so
            // the mail app can open it.
            if (Build.VERSION.SDK_INT >= 24) {
              for (Parcelable uri : parcelableArrayListExtra) {
                AppContext.getContext().grantUriPermission(targetPackageName, (Uri) uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
              }
            }
            targetShareIntents.add(new Intent(intent));
          }
          // The last copy becomes the chooser's main intent and the rest go into
          // EXTRA_INITIAL_INTENTS, so every target is offered. If no app handles mailto, the plain
          // send intent is returned unchanged.
          intent = Intent.createChooser(targetShareIntents.remove(targetShareIntents.size() - 1), null);
          intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
        }
        return intent;
      }

      @Override
      protected void onPostExecute(Intent intent) {
        startChooser(intent);
      }

      // Runs on the main thread; a gone or finishing activity drops the report silently, and a
      // missing handler is shown as a toast and logged.
      protected void startChooser(Intent intent) {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
          try {
            activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            Toaster.showToast(e.getLocalizedMessage());
            Logger.logError(e);
          }
        }
      }
    };
    askToSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Runs logcat and writes files, so it blocks. Each attachment is added only when its flag is set
   * and its file exists and is readable, so the stream extra holds zero, one or two URIs.
   */
  Intent createEmailIntent() {
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    intent.setType("message/rfc822");
    List<Uri> attachments = new ArrayList<Uri>();
    if (includeLogcat) {
      try {
        LocalFile logcatFile = collectLogcat();
        if (logcatFile.exists() && logcatFile.canRead()) {
          attachments.add(logcatFile.getUri());
        }
      } catch (IOException e) {
        Logger.logError(e);
      }
    }
    if (includeInfo) {
      LocalFile infoFile = writeInfoFile();
      if (infoFile.exists() && infoFile.canRead()) {
        attachments.add(infoFile.getUri());
      }
    }
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) attachments);
    return intent;
  }

  /**
   * Defaults are the support address, both attachments on, the package-tagged subject and no body;
   * in this class only the recipient has a setter.
   */
  public static final class Builder {

    final Activity activity;
    String email = WebLinks.getSupportEmail();
    boolean includeLogcat = true;
    boolean includeInfo = true;
    String subject = subjectTemplate;
    String body;

    Builder(Activity activity) {
      this.activity = activity;
    }

    public Builder setEmail(String email) {
      this.email = email;
      return this;
    }

    public BugReport build() {
      return new BugReport(this);
    }

  }

}
