package com.jrummyapps.android.downloader.events;

import com.jrummyapps.android.downloader.DownloadRequest;

/**
 * Posted once a request has run through all of its downloads.
 */
public class DownloadRequestFinishedEvent {

  public final DownloadRequest request;

  public DownloadRequestFinishedEvent(DownloadRequest request) {
    this.request = request;
  }
}
