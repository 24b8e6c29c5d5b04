/*
 * Holds, in two final fields set at construction, the download request and the download that has
 * just started.
 */
package com.jrummyapps.android.downloader.events;

import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.DownloadRequest;

public class DownloadStartedEvent {

  public final DownloadRequest request;
  public final Download download;

  public DownloadStartedEvent(DownloadRequest request, Download download) {
    this.request = request;
    this.download = download;
  }
}
