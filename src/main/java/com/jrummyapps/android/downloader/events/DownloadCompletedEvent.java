/*
 * Holds the completed download in its one final field; both constructors accept the request, and
 * the three-argument one a flag, but keep only the download.
 */
package com.jrummyapps.android.downloader.events;

import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.DownloadRequest;

public class DownloadCompletedEvent {

  public final Download download;

  public DownloadCompletedEvent(DownloadRequest request, Download download) {
    this(request, download, false);
  }

  public DownloadCompletedEvent(DownloadRequest request, Download download, boolean alreadyDownloaded) {
    this.download = download;
  }
}
