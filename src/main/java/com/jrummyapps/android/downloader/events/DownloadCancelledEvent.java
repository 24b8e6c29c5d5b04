/*
 * Holds, in two final fields set at construction, the download request and the download that a
 * cancellation concerns.
 */
package com.jrummyapps.android.downloader.events;

import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.DownloadRequest;

public class DownloadCancelledEvent {

  public final DownloadRequest request;
  public final Download download;

  public DownloadCancelledEvent(DownloadRequest request, Download download) {
    this.request = request;
    this.download = download;
  }
}
