/*
 * Holds one download's settings and its live progress. A download is created through
 * DownloadBuilder, rebuilt from a Parcel when it travels in an Intent, or rebuilt from a saved
 * database row through the Cursor constructor. The final fields fix how the file is fetched, while
 * the mutable fields track status, byte counts, times and the files in use. Elapsed time, speed
 * and time remaining are derived from startTime, bytesRead and totalBytes, and the status text
 * picks its wording from the numeric status. The Parcel constructor and writeToParcel must use the
 * same field order for a round trip to work.
 */
package com.jrummyapps.android.downloader;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.database.Entity;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.StringAbbreviator;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents a single download.
 */
public class Download implements Parcelable, Entity {

  /**
   * Required by Android's Parcelable contract; createFromParcel hands the parcel to the protected
   * constructor.
   */
  public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
    @Override
    public Download createFromParcel(Parcel in) {
      return new Download(in);
    }

    @Override
    public Download[] newArray(int size) {
      return new Download[size];
    }
  };

  final URL url;
  final int connectionTimeout;
  final int readTimeout;
  final int maxRetries;
  final int bufferSize;
  /**
   * Builder-made downloads take the builder's identity hash code, because DownloadBuilder does not
   * override hashCode; rows loaded from the database take the stored ID column instead.
   */
  final long downloadId;
  final String tempSuffix;
  final boolean redownload;
  final boolean resumeOnBoot;
  final boolean scheduled;
  final String md5Sum;
  int progress;
  /**
   * Numeric state: 1 for a freshly built download, 2 while downloading and 8 when complete as
   * getStatusText reads it; DownloadRequest.hasFailed treats 16 as failed.
   */
  int status;
  int errorCode;
  int retries;
  /**
   * Overwritten with the request's value when a DownloadRequest is built around this download.
   */
  int notificationVisibility;
  String fileName;
  String name;
  long startTime;
  long endTime;
  long bytesRead;
  long totalBytes;
  LocalFile tempFile;
  LocalFile destinationFile;

  /**
   * Whether the download has been cancelled.
   */
  boolean cancelled;

  private Download(DownloadBuilder builder) {
    this.url = builder.url;
    this.fileName = builder.fileName;
    this.name = builder.name;
    this.tempSuffix = builder.tempSuffix;
    this.tempFile = builder.tempFile;
    this.destinationFile = builder.destinationFile;
    this.md5Sum = builder.md5Sum;
    this.redownload = builder.redownload;
    this.connectionTimeout = builder.connectionTimeout;
    this.readTimeout = builder.readTimeout;
    this.maxRetries = builder.maxRetries;
    this.bufferSize = builder.bufferSize;
    this.downloadId = builder.hashCode();
    this.scheduled = builder.scheduled;
    this.resumeOnBoot = builder.resumeOnBoot;
    // Every builder-made download starts in status 1, so isDownloading is false and getStatusText
    // falls to its default until the status changes.
    this.status = 1;
  }

  /**
   * Reads each value in exactly the order writeToParcel writes it, so adding or moving a field in
   * one place without the other shifts every later read. Booleans come back from bytes, and any
   * nonzero byte counts as true.
   */
  protected Download(Parcel in) {
    url = (URL) in.readValue(URL.class.getClassLoader());
    tempFile = in.readParcelable(LocalFile.class.getClassLoader());
    destinationFile = in.readParcelable(LocalFile.class.getClassLoader());
    fileName = in.readString();
    name = in.readString();
    md5Sum = in.readString();
    tempSuffix = in.readString();
    connectionTimeout = in.readInt();
    readTimeout = in.readInt();
    maxRetries = in.readInt();
    bufferSize = in.readInt();
    progress = in.readInt();
    status = in.readInt();
    errorCode = in.readInt();
    retries = in.readInt();
    notificationVisibility = in.readInt();
    bytesRead = in.readLong();
    totalBytes = in.readLong();
    startTime = in.readLong();
    endTime = in.readLong();
    downloadId = in.readLong();
    redownload = in.readByte() != 0;
    cancelled = in.readByte() != 0;
    scheduled = in.readByte() != 0;
    resumeOnBoot = in.readByte() != 0;
  }

  /**
   * Column names must match the stored table. Progress, retries, bytesRead and totalBytes are not
   * read, so they start at zero and getProgressText shows the n/a string until totalBytes is set
   * again.
   */
  protected Download(Cursor cursor) {
    url = toUrl(cursor.getString(cursor.getColumnIndex("URL")));
    name = cursor.getString(cursor.getColumnIndex("NAME"));
    fileName = cursor.getString(cursor.getColumnIndex("FILENAME"));
    tempFile = new LocalFile(cursor.getString(cursor.getColumnIndex("DESTINATION_TEMP")));
    destinationFile = new LocalFile(cursor.getString(cursor.getColumnIndex("DESTINATION_FILE")));
    md5Sum = cursor.getString(cursor.getColumnIndex("MD5SUM"));
    redownload = cursor.getInt(cursor.getColumnIndex("REDOWNLOAD")) == 1;
    connectionTimeout = cursor.getInt(cursor.getColumnIndex("CONNECTION_TIMEOUT"));
    readTimeout = cursor.getInt(cursor.getColumnIndex("READ_TIMEOUT"));
    maxRetries = cursor.getInt(cursor.getColumnIndex("MAX_RETRIES"));
    bufferSize = cursor.getInt(cursor.getColumnIndex("BUFFER_SIZE"));
    downloadId = cursor.getInt(cursor.getColumnIndex("ID"));
    cancelled = cursor.getInt(cursor.getColumnIndex("CANCELLED")) == 1;
    errorCode = cursor.getInt(cursor.getColumnIndex("ERROR_CODE"));
    status = cursor.getInt(cursor.getColumnIndex("STATUS"));
    startTime = cursor.getLong(cursor.getColumnIndex("START_TIME"));
    endTime = cursor.getLong(cursor.getColumnIndex("END_TIME"));
    resumeOnBoot = cursor.getInt(cursor.getColumnIndex("RESUME_ON_BOOT")) == 1;
    notificationVisibility = cursor.getInt(cursor.getColumnIndex("NOTIFICATION_VISIBILITY"));
    // The suffix is not stored, so it is reset to the builder's default, and every loaded row
    // counts as scheduled.
    tempSuffix = ".download";
    scheduled = true;
  }

  /**
   * Converts a URL represented as a String to a {@link URL}.
   */
  public static URL toUrl(String url) {
    // Wraps the checked MalformedURLException in an unchecked IllegalArgumentException so builder
    // constructors can call this inline; a string with no protocol, such as a bare host name,
    // throws.
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public long getId() {
    return downloadId;
  }

  @Override
  public Entity withId(long id) {
    // Goes through forId, which returns this same instance, so the id argument leaves downloadId
    // unchanged.
    return forId(id);
  }

  /**
   * Creates an abbreviated version of the url host.
   *
   * @param maxLength The maximum length.
   * @return The abbreviated text.
   */
  public String getShortHost(int maxLength) {
    // Abbreviates only the host part of the URL; the notifications pass 30 as the limit.
    return StringAbbreviator.abbreviate(url.getHost(), maxLength);
  }

  public String getStatusText(Context context) {
    String hint;
    switch (status) {
      case 2: // downloading
        // Remaining times under 1000 ms show the one-second string instead of a formatted
        // duration; getTimeRemaining runs twice here, and each call reads the clock again.
        hint = getTimeRemaining() < 1000 ? AppContext.getContext().getString(R.string.one_sec) : DownloadFormatter.formatShortDuration(getTimeRemaining());
        break;
      case 8: // complete
        hint = context.getString(R.string.download_complete);
        break;
      default:
        hint = AppContext.getContext().getString(R.string.na);
        break;
    }
    return hint;
  }

  public Download forId(long id) {
    return this;
  }

  public DownloadRequest.RequestBuilder toRequestBuilder() {
    // Wraps this single download in a new request builder; Downloader restarts each saved download
    // this way, one request apiece.
    return new DownloadRequest.RequestBuilder().addDownload(this);
  }

  /**
   * Cancels the download.
   */
  public void cancel() {
    // Only raises the flag; DownloadRequest.hasCancelled reads it, and a request counts as
    // cancelled if any one of its downloads has it set.
    cancelled = true;
  }

  public boolean isDownloading() {
    return status == 2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public URL getUrl() {
    return url;
  }

  public String getFileName() {
    return fileName;
  }

  public String getName() {
    return name;
  }

  public LocalFile getDestinationFile() {
    return destinationFile;
  }

  public int getProgress() {
    return progress;
  }

  public long getElapsedTime() {
    // Milliseconds since startTime; while startTime is still zero, this is the whole current epoch
    // time.
    return System.currentTimeMillis() - startTime;
  }

  public float getSpeed() {
    long timeElapsed = getElapsedTime();
    // Bytes per second in float math: 500000 bytes over 2000 ms gives 1000 * 500000 / 2000 =
    // 250000. An elapsed time of zero yields Infinity, or NaN when no bytes were read either.
    return 1000f * bytesRead / timeElapsed;
  }

  /**
   * Get the estimated time remaining.
   *
   * @return The time remaining in milliseconds.
   */
  public long getTimeRemaining() {
    // Remaining bytes divided by bytes per second gives seconds, and times 1000 gives
    // milliseconds: with 1000000 total, 500000 read and a speed of 250000, the result is 2000. A
    // speed of zero makes the quotient Infinity, which the cast turns into Long.MAX_VALUE.
    return (long) ((totalBytes - bytesRead) / getSpeed() * 1000);
  }

  public String getProgressText() {
    // A total of zero means the size is not known yet, so only the n/a string is shown.
    if (totalBytes == 0) return AppContext.getContext().getString(R.string.na);
    // Once every byte is read only the total size is shown; before that, the formatter gets both
    // counts.
    return bytesRead == totalBytes ? FileUtils.formatSize(totalBytes) : DownloadFormatter.formatProgress(bytesRead, totalBytes);
  }

  public String getHost() {
    return url.getHost();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(url);
    dest.writeParcelable(tempFile, flags);
    dest.writeParcelable(destinationFile, flags);
    dest.writeString(fileName);
    dest.writeString(name);
    dest.writeString(md5Sum);
    dest.writeString(tempSuffix);
    dest.writeInt(connectionTimeout);
    dest.writeInt(readTimeout);
    dest.writeInt(maxRetries);
    dest.writeInt(bufferSize);
    dest.writeInt(progress);
    dest.writeInt(status);
    dest.writeInt(errorCode);
    dest.writeInt(retries);
    dest.writeInt(notificationVisibility);
    dest.writeLong(bytesRead);
    dest.writeLong(totalBytes);
    dest.writeLong(startTime);
    dest.writeLong(endTime);
    dest.writeLong(downloadId);
    dest.writeByte((byte) (redownload ? 1 : 0));
    dest.writeByte((byte) (cancelled ? 1 : 0));
    dest.writeByte((byte) (scheduled ? 1 : 0));
    dest.writeByte((byte) (resumeOnBoot ? 1 : 0));
  }

  /**
   * Collects settings with these defaults: connection timeout 1000, read timeout 0, 50 retries, a
   * 32 * 1024 = 32768-byte buffer, the .download temp suffix, and both scheduled and resumeOnBoot
   * on.
   */
  public static final class DownloadBuilder {

    private final URL url;
    private LocalFile tempFile;
    private LocalFile destinationFile;
    private String fileName;
    private String name;
    private String md5Sum;
    private boolean redownload = false;
    private String tempSuffix = ".download";
    private int connectionTimeout = 1000;
    private int readTimeout = 0;
    private int maxRetries = 50;
    private int bufferSize = 32 * 1024;
    private boolean scheduled = true;
    private boolean resumeOnBoot = true;

    /**
     * Creates a builder using the specified URL string.
     *
     * @param url The url of the file that will be downloaded.
     */
    public DownloadBuilder(String url) {
      // Parses the string through toUrl, so a malformed URL throws IllegalArgumentException; with
      // no destination, tempFile, fileName and name stay null until they are set.
      this(Download.toUrl(url), null);
    }

    /**
     * Creates a builder using the specified URL and destination {@link LocalFile}.
     *
     * @param url             The url of the file that will be downloaded.
     * @param destinationFile The {@link LocalFile} where the downloaded data will be copied.
     */
    public DownloadBuilder(URL url, LocalFile destinationFile) {
      this.url = url;
      this.destinationFile = destinationFile;
      if (destinationFile != null) {
        // The temp file sits beside the destination with the suffix appended, so /sdcard/a.zip
        // downloads into /sdcard/a.zip.download.
        this.tempFile = new LocalFile(this.destinationFile.getAbsolutePath() + tempSuffix);
        this.fileName = destinationFile.getName();
        // The display name starts as the file name and can be replaced with setName.
        this.name = fileName;
      }
    }

    /**
     * Sets the destination file of the downloaded data.
     *
     * @param destinationFile The destination file.
     * @return The builder for chaining calls.
     */
    public DownloadBuilder setDestinationFile(LocalFile destinationFile) {
      // Only replaces the destination; fileName and name keep their earlier values, while build
      // recomputes tempFile from the new path.
      this.destinationFile = destinationFile;
      return this;
    }

    /**
     * Sets the name of the download.
     *
     * @param name The name of the download.
     * @return The builder for chaining calls.
     */
    public DownloadBuilder setName(String name) {
      this.name = name;
      return this;
    }

    /**
     * Builds the {@link Download} to be used in the {@link DownloadRequest}.
     *
     * @return A download to be used in a {@link DownloadRequest} and fed to the {@link Downloader}.
     */
    public Download build() {
      if (destinationFile != null) {
        // Recomputed here so that a destination set after construction still gets a matching temp
        // file.
        tempFile = new LocalFile(destinationFile.absolutePath + tempSuffix);
      }
      return new Download(this);
    }
  }
}
