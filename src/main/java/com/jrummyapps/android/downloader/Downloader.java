/*
 * Runs download requests as an Android service. A start intent that carries a request adds it to
 * the static activeRequests list, enables the boot receiver if a download should resume on boot,
 * and hands the request to a new DownloadThread. An intent flagged for resuming instead loads
 * saved downloads off the main thread and restarts each one as a fresh one-download request. When
 * a request-finished event arrives on the main thread, the request is dropped from the list; once
 * the list is empty, the boot receiver is disabled and the service stops itself. EventBus
 * registration spans onCreate to onDestroy.
 */
package com.jrummyapps.android.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.jrummyapps.android.downloader.events.DownloadRequestFinishedEvent;
import com.jrummyapps.android.util.PackageHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Downloader extends Service {

  /**
   * A list of all active download requests.
   */
  static final ArrayList<DownloadRequest> activeRequests = new ArrayList<>();

  /**
   * Linear search by request id; returns null when no active request matches or the matching
   * request has passed its last download.
   */
  public static Download findCurrentDownload(int requestId) {
    Download download = null;
    for (DownloadRequest request : activeRequests) {
      if (request.requestId == requestId) {
        download = request.getCurrentDownload();
        break;
      }
    }
    return download;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadRequestFinishedEvent event) {
    // DownloadRequest does not override equals, so only the same instance that was added is
    // removed.
    activeRequests.remove(event.request);
    if (activeRequests.isEmpty()) {
      PackageHelper.setComponentEnabled(DownloadBootReceiver.class, false);
      stopSelf();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system passes a null intent when it restarts a sticky service; the service stays sticky
    // only while requests are still active.
    if (intent == null || intent.getExtras() == null) {
      Log.d("Downloader", "Intent bundle is null. Did the application crash?");
      return activeRequests.isEmpty() ? START_NOT_STICKY : START_STICKY;
    }

    Bundle extras = intent.getExtras();
    // The resume key is checked first, so an intent carrying both keys only resumes saved
    // downloads.
    if (extras.containsKey("resume_downloads")) {
      new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else if (extras.containsKey("request")) {
      DownloadRequest request = intent.getExtras().getParcelable("request");
      if (request != null) {
        // Added before its thread starts so that findCurrentDownload can already see it.
        activeRequests.add(request);
        if (request.hasResumeOnBoot()) {
          PackageHelper.setComponentEnabled(DownloadBootReceiver.class, true);
        }
        new DownloadThread(request, this).start();
      }
    }
    return START_STICKY;
  }

  final class LoadDownloadsTask extends AsyncTask<Void, Void, List<Download>> {

    /**
     * Loads the saved downloads and keeps those with status 4, or with status 2 that resume on boot.
     */
    protected List<Download> loadDownloads(Void... params) {
      DownloadDao dao = DownloadDatabase.INSTANCE.getEntity("downloads");
      List<Download> downloads = dao.queryAll();
      Iterator<Download> i = downloads.iterator();
      while (i.hasNext()) {
        Download download = i.next();
        if (!download.resumeOnBoot || download.status != 2) {
          if (download.status != 4) {
            // Removing through the iterator keeps the loop valid while the list shrinks.
            i.remove();
          }
        }
      }
      return downloads;
    }

    protected void onDownloadsLoaded(List<Download> downloads) {
      if (downloads.isEmpty()) {
        // With nothing to resume, the service stops only if no other request is still running.
        if (activeRequests.isEmpty()) {
          stopSelf();
        }
      } else {
        for (Download download : downloads) {
          // Each saved download becomes its own request with its saved visibility; start sends an
          // intent back into onStartCommand, and the new request takes a new id from its builder.
          download.toRequestBuilder().setNotificationVisibility(download.notificationVisibility).start(Downloader.this);
        }
      }
    }

    @Override
    protected List<Download> doInBackground(Void... params) {
      return loadDownloads(params);
    }

    @Override
    protected void onPostExecute(List<Download> downloads) {
      onDownloadsLoaded(downloads);
    }
  }
}
