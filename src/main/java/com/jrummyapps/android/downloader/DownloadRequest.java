package com.jrummyapps.android.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Represents a list of downloads which should be handled by the same notification.
 */
public class DownloadRequest implements Parcelable {

  public static final Parcelable.Creator<DownloadRequest> CREATOR = new Parcelable.Creator<DownloadRequest>() {
    @Override
    public DownloadRequest createFromParcel(Parcel in) {
      return new DownloadRequest(in);
    }

    @Override
    public DownloadRequest[] newArray(int size) {
      return new DownloadRequest[size];
    }
  };

  /**
   * The list of downloads for which the notification will be shown.
   */
  final ArrayList<Download> downloads;
  final int requestId;
  final int downloadCount;
  final int notificationVisibility;
  /**
   * The current index in the list of downloads. This is used to track the progress of the request.
   */
  int currentIndex;
  /**
   * The intent to execute when the download is completed.
   */
  Intent viewIntent;
  Intent failureIntent;
  Intent dialogIntent;

  /**
   * Fields are read in exactly the order writeToParcel writes them.
   */
  protected DownloadRequest(Parcel in) {
    downloads = new ArrayList<>();
    in.readList(downloads, Download.class.getClassLoader());
    dialogIntent = (Intent) in.readValue(Intent.class.getClassLoader());
    failureIntent = (Intent) in.readValue(Intent.class.getClassLoader());
    viewIntent = (Intent) in.readValue(Intent.class.getClassLoader());
    notificationVisibility = in.readInt();
    downloadCount = in.readInt();
    requestId = in.readInt();
    currentIndex = in.readInt();
  }

  /**
   * downloadCount is fixed here, so downloads added to the list afterwards are not counted. The id
   * is the builder's identity hash, so building twice from one builder repeats it.
   */
  private DownloadRequest(RequestBuilder builder) {
    this.downloads = builder.downloads;
    this.dialogIntent = builder.dialogIntent;
    this.failureIntent = builder.failureIntent;
    this.viewIntent = builder.viewIntent;
    this.notificationVisibility = builder.notificationVisibility;
    this.downloadCount = downloads.size();
    this.requestId = builder.hashCode();
    for (Download download : downloads) {
      // The request's visibility is copied into each download so it is stored per download.
      // Reloaded downloads reapply it when they are turned back into requests.
      download.notificationVisibility = this.notificationVisibility;
    }
  }

  /**
   * Sends this request to the {@link Downloader} service.
   *
   * @return The id of this request.
   */
  public int start(Context context) {
    Intent intent = new Intent(context, Downloader.class);
    // The Downloader reads this back from the "request" extra in onStartCommand.
    intent.putExtra("request", this);
    context.startService(intent);
    return requestId;
  }

  /**
   * Checks if the request has been cancelled. If any file is cancelled, this will return true.
   */
  public boolean hasCancelled() {
    for (Download download : downloads) {
      if (download.cancelled) {
        return true;
      }
    }
    return false;
  }

  boolean hasFailed() {
    for (Download download : downloads) {
      if (download.status == 16) {
        return true;
      }
    }
    return false;
  }

  public boolean isComplete() {
    // Complete means currentIndex has reached the count fixed at build time. An empty request is
    // complete from the start.
    return currentIndex == downloadCount;
  }

  public Download getCurrentDownload() {
    // Returns null once every download has been handled.
    return currentIndex >= downloadCount ? null : downloads.get(currentIndex);
  }

  boolean hasScheduled() {
    for (Download download : downloads) {
      if (download.scheduled) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  boolean hasResumeOnBoot() {
    for (Download download : downloads) {
      // Only scheduled downloads count toward resuming on boot.
      if (download.resumeOnBoot && download.scheduled) {
        return true;
      }
    }
    return false;
  }

  int getCancelledNotificationId() {
    // The final notices use ids just below requestId. For example, 1000 gives 999 for cancelled,
    // 998 for failed and 997 for completed. That way they do not replace the progress notification
    // posted under requestId itself.
    return requestId - 1;
  }

  int getFailedNotificationId() {
    return requestId - 2;
  }

  int getCompletedNotificationId() {
    return requestId - 3;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeList(downloads);
    dest.writeValue(dialogIntent);
    dest.writeValue(failureIntent);
    dest.writeValue(viewIntent);
    dest.writeInt(notificationVisibility);
    dest.writeInt(downloadCount);
    dest.writeInt(requestId);
    dest.writeInt(currentIndex);
  }

  public static final class RequestBuilder {

    final ArrayList<Download> downloads = new ArrayList<>();
    Intent viewIntent;
    Intent failureIntent;
    Intent dialogIntent;
    int notificationVisibility = 1;

    public int start(Context context) {
      return build().start(context);
    }

    public RequestBuilder setNotificationVisibility(int notificationVisibility) {
      this.notificationVisibility = notificationVisibility;
      return this;
    }

    /**
     * The intent to launch when the download is complete.
     *
     * @param viewIntent The view intent.
     * @return This builder for chaining calls.
     */
    public RequestBuilder setViewIntent(Intent viewIntent) {
      this.viewIntent = viewIntent;
      return this;
    }

    public RequestBuilder addDownload(Download download) {
      downloads.add(download);
      return this;
    }

    public DownloadRequest build() {
      return new DownloadRequest(this);
    }
  }
}
