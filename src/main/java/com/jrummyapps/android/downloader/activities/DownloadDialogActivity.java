/*
 * Shows, in a dialog-style activity, the progress of the current download in one download request,
 * and closes itself once the request has no current download. It refreshes by asking Downloader
 * for the current download whenever a progress event or a request-finished event arrives on the
 * main thread. Its buttons either cancel that download and close, or only close.
 */
package com.jrummyapps.android.downloader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.Downloader;
import com.jrummyapps.android.downloader.events.DownloadProgressEvent;
import com.jrummyapps.android.downloader.events.DownloadRequestFinishedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Opened from the progress notification with the request's "download_request_id": shows the
 * progress of that request's current download and can cancel it.
 */
public class DownloadDialogActivity extends Activity implements View.OnClickListener {

  private int requestId;
  private Download download;
  private ProgressBar progressBar;
  private TextView progressText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.downloader__dialog);
    // Falls back to 0 when the intent carries no id.
    requestId = getIntent().getIntExtra("download_request_id", 0);
    progressBar = (ProgressBar) findViewById(R.id.downloader_progress);
    progressText = (TextView) findViewById(R.id.downloader_progress_text);
    findViewById(R.id.downloader_cancel).setOnClickListener(this);
    findViewById(R.id.downloader_hide).setOnClickListener(this);
    // The activity stays registered for its whole life and is unregistered in onDestroy, so events
    // keep refreshing it while it is in the background.
    EventBus.getDefault().register(this);
    showProgress();
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadProgressEvent event) {
    showProgress();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DownloadRequestFinishedEvent event) {
    showProgress();
  }

  private void showProgress() {
    // null once the request has run through its downloads
    download = Downloader.findCurrentDownload(requestId);
    if (download == null) {
      finish();
      return;
    }
    setTitle(download.getName());
    progressBar.setProgress(download.getProgress());
    progressText.setText(download.getProgressText() + " " + download.getStatusText(this));
  }

  @Override
  public void onClick(View v) {
    // The hide button, and the cancel button when no download is left, only close the dialog.
    if (v.getId() == R.id.downloader_cancel && download != null) {
      download.cancel();
    }
    finish();
  }
}
