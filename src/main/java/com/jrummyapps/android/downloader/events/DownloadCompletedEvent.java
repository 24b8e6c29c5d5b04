package com.jrummyapps.android.downloader.events;

import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.DownloadRequest;

public class DownloadCompletedEvent {

  public final DownloadRequest request;
  public final Download download;
  /**
   * True when the file was already on disk and nothing was downloaded.
   */
  public final boolean alreadyDownloaded;

  public DownloadCompletedEvent(DownloadRequest request, Download download) {
    this(request, download, false);
  }

  public DownloadCompletedEvent(DownloadRequest request, Download download, boolean alreadyDownloaded) {
    this.request = request;
    this.download = download;
    this.alreadyDownloaded = alreadyDownloaded;
  }
}
