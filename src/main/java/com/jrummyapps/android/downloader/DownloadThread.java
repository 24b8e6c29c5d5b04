/*
 * Runs one DownloadRequest on its own thread, downloading each of its Downloads in turn over
 * HttpURLConnection into a temp file and then moving the temp file to its destination. Each stage
 * is broadcast as an EventBus event, which a NotificationHandler registered at the start of run
 * can receive. Scheduled downloads are also inserted and updated through DownloadDao. For each
 * download, a retry loop uses the previous errorCode to prepare the next attempt, resumes a
 * partial temp file with a Range header, and leaves by break on a final outcome or by continue to
 * retry. Status codes used are 2 running, 4 waiting to retry, 8 success and 16 failed.
 */
package com.jrummyapps.android.downloader;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jrummyapps.android.downloader.events.DownloadCancelledEvent;
import com.jrummyapps.android.downloader.events.DownloadCompletedEvent;
import com.jrummyapps.android.downloader.events.DownloadFailedEvent;
import com.jrummyapps.android.downloader.events.DownloadProgressEvent;
import com.jrummyapps.android.downloader.events.DownloadRequestFinishedEvent;
import com.jrummyapps.android.downloader.events.DownloadStartedEvent;
import com.jrummyapps.android.files.FileUtils;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.permissions.PermissionsManager;
import com.jrummyapps.android.storage.StorageUtils;
import com.jrummyapps.android.util.IoUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

final class DownloadThread extends Thread {

  /**
   * The request is shared with event receivers: its currentIndex is written as each download
   * starts and set to downloadCount at the end.
   */
  final DownloadRequest request;
  final NotificationHandler notifier;
  /**
   * Only created when the request reports scheduled downloads, and every use is guarded by
   * download.scheduled.
   */
  final DownloadDao dao;

  DownloadThread(DownloadRequest request, Context context) {
    super(String.format(Locale.ENGLISH, "DownloadThread::%d", request.requestId));
    setPriority(MAX_PRIORITY);
    this.request = request;
    this.notifier = new NotificationHandler(context.getApplicationContext(), request.requestId);

    if (request.hasScheduled()) {
      dao = DownloadDatabase.INSTANCE.getEntity("downloads");
    } else {
      dao = null;
    }
  }

  /**
   * Takes the name from the Content-Disposition text after the first '=', strips the surrounding
   * quotes and keeps only the part after the last '/'. For example, attachment; filename="a/b.zip"
   * becomes "b.zip". If that gives no usable name, it falls back to the last segment of the URL.
   * Returns null when neither name lands directly in the public Downloads directory.
   */
  private LocalFile getDestinationFile(final URL url, String contentDisposition) {
    File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    if (contentDisposition != null && contentDisposition.contains("=")) {
      String fileName = contentDisposition.split("=")[1];
      if (fileName.startsWith("\"")) {
        fileName = fileName.substring(1, fileName.length() - 1);
      }
      int i = fileName.lastIndexOf('/') + 1;
      if (i > 0) {
        fileName = fileName.substring(i);
      }
      LocalFile destinationFile = new LocalFile(downloadsPath, fileName);
      // Names such as ".." that resolve outside the Downloads directory fail this check and fall
      // through to the URL name.
      if (isDirectChild(downloadsPath, destinationFile)) {
        return destinationFile;
      }
    }

    String urlString = url.toString();
    String fileName = urlString.substring(urlString.lastIndexOf("/") + 1);
    LocalFile destinationFile = new LocalFile(downloadsPath, fileName);
    return isDirectChild(downloadsPath, destinationFile) ? destinationFile : null;
  }

  /**
   * Compares canonical paths, so symbolic links and relative segments are resolved first. An
   * IOException counts as not a child.
   */
  private static boolean isDirectChild(File directory, File file) {
    try {
      File parent = file.getCanonicalFile().getParentFile();
      return parent != null && parent.getPath().equals(directory.getCanonicalPath());
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * True only when an expected md5 is given, the destination exists and its md5 matches exactly;
   * this comparison is case-sensitive.
   */
  private boolean isAlreadyDownloaded(Download download) {
    if (download.destinationFile != null
        && !TextUtils.isEmpty(download.md5Sum)
        && download.destinationFile.exists()
        && TextUtils.equals(download.md5Sum, com.jrummyapps.android.util.FileUtils.getMd5(download.destinationFile))) {
      return true;
    }
    return false;
  }

  /**
   * Checks the parents of both the destination and temp files. When a parent already exists, or
   * mkdirs fails, it must be a writable directory or an IOException is thrown. A parent just
   * created by mkdirs is not checked further.
   */
  private void prepareDestinationDirs(Download download) throws IOException {
    for (LocalFile file : new LocalFile[] {download.destinationFile, download.tempFile}) {
      LocalFile parent = file.getParentLocalFile();
      if (parent != null && (parent.exists() || !parent.mkdirs())) {
        if (!parent.isDirectory()) {
          throw new IOException("Error creating destination directory.");
        }
        if (!parent.canWrite()) {
          throw new IOException("No write permission on destination directory.");
        }
      }
    }
  }

  /**
   * Only scheduled downloads touch the database. The row was inserted when the download started,
   * so update finds it by URL.
   */
  private void persistDownload(Download download) {
    if (download.scheduled) {
      dao.update(download);
    }
  }

  @Override
  public void run() {

    // a notification visibility of 2 leaves the notifier unregistered
    if (request.notificationVisibility != 2) {
      // Registered before any event is posted, so the notifier also receives DownloadStartedEvent.
      EventBus.getDefault().register(notifier);
    }

    for (int i = 0; i < request.downloadCount; i++) {
      request.currentIndex = i;
      Download download = request.downloads.get(i);
      download.status = 2; // running
      download.startTime = System.currentTimeMillis();

      if (download.scheduled) {
        // Inserted before any event is posted, so every later persistDownload has a row to update.
        dao.insert(download);
      }

      EventBus.getDefault().post(new DownloadStartedEvent(request, download));

      if (isAlreadyDownloaded(download)) {
        Log.d("DownloadThread", "Skipped downloading " + download.getUrl().toString() + " (already downloaded)");
        download.endTime = System.currentTimeMillis();
        download.status = 8; // success
        persistDownload(download);
        EventBus.getDefault().post(new DownloadCompletedEvent(request, download, true));
        continue;
      }

      // Set when a reply has no usable Content-Length. The next attempt then asks for
      // "Accept-Encoding: identity", and a second missing length fails the download.
      boolean identityRetried = false;

      // Allows up to maxRetries + 1 attempts, since retries starts below the limit and grows by
      // one per failed attempt.
      while (download.retries <= download.maxRetries && !download.cancelled) {

        // Prepares for the next attempt based on the last failure. After a timeout or general
        // error it waits connectionTimeout ms, and an interrupt only cuts the wait short. After a
        // bad response code it deletes the temp file, so the next request starts from byte 0 with
        // no Range header.
        switch (download.errorCode) {
          case 1: // socket timeout error
          case 3: // general error
            try {
              download.status = 4; // waiting to retry
              Thread.sleep(download.connectionTimeout);
              download.status = 2; // running
            } catch (InterruptedException e) {
            }
            break;
          case 7: // invalid response code
            if (StorageUtils.isInRemovableStorage(download.tempFile)) {
              FileUtils.deleteAny(download.tempFile);
            } else {
              download.tempFile.delete();
            }
            break;
          default:
            break;
        }
        // Cleared before each attempt, so a nonzero code after the loop means the last attempt
        // failed.
        download.errorCode = 0;

        long bytesDownloadedPreviously = 0;
        HttpURLConnection urlConnection = null;
        try {
          urlConnection = (HttpURLConnection) download.url.openConnection();

          if (identityRetried) {
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
          }

          // Resumes from the partial temp file. A 4096-byte temp file sends "Range: bytes=4096-".
          if (download.tempFile != null && download.tempFile.exists()) {
            bytesDownloadedPreviously = download.tempFile.length();
            urlConnection.setRequestProperty("Range", "bytes=" + bytesDownloadedPreviously + "-");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
          }

          urlConnection.setConnectTimeout(download.connectionTimeout);
          urlConnection.setReadTimeout(download.readTimeout);
          urlConnection.setRequestMethod("GET");

          if (download.destinationFile == null) {
            // getHeaderField makes the connection send the request with the properties set so far.
            // The temp file is then the destination path plus tempSuffix.
            String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
            download.destinationFile = getDestinationFile(download.url, contentDisposition);
            if (download.destinationFile == null) {
              throw new IOException("Invalid destination file name.");
            }
            download.tempFile = new LocalFile(download.destinationFile.getAbsolutePath() + download.tempSuffix);
            download.fileName = download.destinationFile.getName();
            if (download.name == null) {
              download.name = download.fileName;
            }
          }

          if (StorageUtils.isInPrimaryStorage(download.destinationFile)) {
            PermissionsManager.getInstance().requestPermission("android.permission.WRITE_EXTERNAL_STORAGE");
          }
        } catch (ProtocolException e) {
        } catch (IOException e) {
          // Connection and naming failures count as general errors and use up one retry.
          if (urlConnection != null) urlConnection.disconnect();
          download.errorCode = 3; // general error
          download.retries++;
          continue;
        }

        try {
          // A destination directory problem is final, with no retry.
          prepareDestinationDirs(download);
        } catch (IOException e) {
          download.errorCode = 6; // invalid destination
          download.status = 16; // failed
          download.endTime = System.currentTimeMillis();
          persistDownload(download);
          EventBus.getDefault().post(new DownloadFailedEvent(request, download));
          break;
        }

        try {
          // Only 200 and 206 are accepted. A 416 means the Range start is past the end of the
          // resource, so the partial file is deleted.
          int responseCode = urlConnection.getResponseCode();
          if (responseCode != 200 && responseCode != 206) {
            if (responseCode == 416) {
              FileUtils.deleteAny(download.tempFile);
            }
            urlConnection.disconnect();
            download.errorCode = 7; // invalid response code
            download.retries++;
            continue;
          }

          try {
            // A missing header makes parseLong throw NumberFormatException, the same as a
            // non-numeric one, and both give -1.
            download.totalBytes = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
          } catch (NumberFormatException e) {
            download.totalBytes = -1L;
          }

          if (download.totalBytes == -1) {
            if (!identityRetried) {
              identityRetried = true;
              // The first missing length is routed to the general-error catch below, which counts
              // a retry. The next attempt sends the identity encoding.
              throw new IOException();
            } else {
              download.errorCode = 3;
              download.status = 16; // failed
              download.endTime = System.currentTimeMillis();
              persistDownload(download);
              EventBus.getDefault().post(new DownloadFailedEvent(request, download));
              break;
            }

          }
        } catch (SocketTimeoutException e) {
          // A timeout sets code 1, so the next attempt first waits connectionTimeout ms.
          urlConnection.disconnect();
          download.errorCode = 1; // socket timeout
          download.retries++;
          continue;
        } catch (IOException ioe) {
          urlConnection.disconnect();
          download.errorCode = 3; // general error
          download.retries++;
          continue;
        }

        // With redownload off, an existing destination of exactly totalBytes counts as done
        // without reading the body. Any other existing destination is deleted.
        if (download.destinationFile.exists()) {
          if (!download.redownload && download.destinationFile.length() == download.totalBytes) {
            // this file was downloaded previously or is complete
            download.endTime = System.currentTimeMillis();
            download.status = 8; // success
            persistDownload(download);
            EventBus.getDefault().post(new DownloadCompletedEvent(request, download, true));
            break;
          }
          FileUtils.deleteAny(download.destinationFile);
        }

        // The space check runs only for temp files on primary or removable storage. A non-positive
        // available count or any exception skips it.
        if (StorageUtils.isInPrimaryStorage(download.tempFile) || StorageUtils.isInRemovableStorage(download.tempFile)) {
          try {
            long availableBytes = com.jrummyapps.android.util.FileUtils.getAvailableSpace(download.tempFile.getAbsolutePath());
            if (availableBytes > 0 && download.totalBytes > availableBytes) {
              urlConnection.disconnect();
              download.errorCode = 4; // not enough space
              download.status = 16; // failed
              download.endTime = System.currentTimeMillis();
              persistDownload(download);
              EventBus.getDefault().post(new DownloadFailedEvent(request, download));
              break;
            }
          } catch (Exception e) {
          }
        }

        BufferedInputStream inputStream;
        try {
          inputStream = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException ioe) {
          urlConnection.disconnect();
          download.errorCode = 3; // general error
          download.retries++;
          continue;
        }

        BufferedOutputStream outputStream;
        try {
          // Appends when resuming and truncates otherwise, so the temp file matches the range
          // requested.
          if (bytesDownloadedPreviously > 0) {
            outputStream = new BufferedOutputStream(new FileOutputStream(download.tempFile, true));
          } else {
            outputStream = new BufferedOutputStream(new FileOutputStream(download.tempFile));
          }
        } catch (IOException e) {
          Log.e("DownloadThread", "Do we have permission to download to this location?", e);
          download.errorCode = 6; // invalid destination
          download.endTime = System.currentTimeMillis();
          download.status = 16; // failed
          persistDownload(download);
          IoUtils.closeQuietly(inputStream);
          EventBus.getDefault().post(new DownloadFailedEvent(request, download));
          break;
        }

        try {

          byte[] buffer = new byte[download.bufferSize];
          int sizeRead;

          // Cancellation is checked after each read. On cancel, the cancelled event is posted and
          // this break ends the reading, and the break after the finally block ends the retry
          // loop.
          while ((sizeRead = inputStream.read(buffer)) > -1) {

            if (download.cancelled) {
              download.endTime = System.currentTimeMillis();
              download.status = 16; // failed
              persistDownload(download);
              EventBus.getDefault().post(new DownloadCancelledEvent(request, download));
              break;
            }

            outputStream.write(buffer, 0, sizeRead);
            download.bytesRead += sizeRead;
            // The percentage uses the cumulative bytesRead, for example 512000 of 1024000 is 50. A
            // progress event is posted only when the whole percentage changes.
            int progressPercent = (int) ((download.bytesRead * 100) / download.totalBytes);
            if (download.progress != progressPercent) {
              download.progress = progressPercent;
              EventBus.getDefault().post(new DownloadProgressEvent(request, download));
            }
          }
        } catch (IOException e) {
          // socket error
          download.errorCode = 1; // socket timeout
          download.retries++;
          continue;
        } finally {
          IoUtils.closeQuietly(outputStream);
          IoUtils.closeQuietly(inputStream);
        }

        // the attempt is over; the temp file is checked and moved below
        break;

      } // end while

      // Set for every outcome, including downloads already finalised inside the loop.
      download.endTime = System.currentTimeMillis();

      // failed, cancelled or already complete inside the loop: its event is posted
      if (download.status != 2 || download.cancelled) {
        continue;
      }
      // A nonzero code here means the loop stopped because retries passed maxRetries.
      if (download.errorCode != 0) { // retries used up
        download.status = 16; // failed
        persistDownload(download);
        EventBus.getDefault().post(new DownloadFailedEvent(request, download));
        continue;
      }

      // Checked only when an expected md5 is given. The comparison ignores case, and an empty
      // computed md5 does not count as a mismatch.
      if (!TextUtils.isEmpty(download.md5Sum)) {
        String md5 = com.jrummyapps.android.util.FileUtils.getMd5(download.tempFile);
        Log.d("DownloadThread", "expected md5: '" + download.md5Sum + "'");
        Log.d("DownloadThread", "actual md5: '" + md5 + "'");

        if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(download.md5Sum)) {
          Log.i("DownloadThread", md5 + " does not match " + download.md5Sum);
          download.errorCode = 2; // md5 mismatch
          download.status = 16; // failed
          persistDownload(download);
          EventBus.getDefault().post(new DownloadFailedEvent(request, download));
          FileUtils.deleteAny(download.tempFile);
          continue;
        }
      }

      // Moves the verified temp file into place. If the move fails, the temp file is left where it
      // was.
      if (!FileUtils.move(download.tempFile, download.destinationFile)) {
        Log.d("DownloadThread", "Error renaming temp file to " + download.destinationFile.getAbsolutePath());
        Log.d("DownloadThread", "Temp file exists? " + String.valueOf(download.tempFile.exists()));
        download.errorCode = 8; // error writing to destination file
        download.status = 16; // failed
        persistDownload(download);
        EventBus.getDefault().post(new DownloadFailedEvent(request, download));
        continue;
      }

      download.status = 8; // success
      persistDownload(download);
      EventBus.getDefault().post(new DownloadCompletedEvent(request, download));
    }

    // Marks the whole request as finished before DownloadRequestFinishedEvent is posted.
    request.currentIndex = request.downloadCount;
    EventBus.getDefault().post(new DownloadRequestFinishedEvent(request));
    // the notifier leaves the bus itself once it has handled this event on the main thread
  }
}
