package com.jrummyapps.android.files;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({
    "unused",
    "ConstantConditions",
    "WhileLoopReplaceableByForEach"
})
public class UriFileResolver {

  @Nullable
  public static File toFile(@NonNull Uri uri) throws IOException {
    return toFile(uri, true);
  }

  @Nullable
  public static File toFile(@NonNull Uri uri, boolean tryPathFirst) throws IOException {
    File result;
    if (isFileUri(uri)) {
      result = new File(uri.getPath());
    } else {
      if (tryPathFirst) {
        String path = getPathFromUri(uri);
        if (path != null) {
          result = new File(path);
          // A resolved path is used only if it exists and is readable or writable, or root can
          // reach it anyway.
          if (result.exists() && (result.canRead() || result.canWrite() || RootAccess.isAvailable())) {
            return result;
          }
        }
      }

      ContentResolver resolver = AppContext.getContext().getContentResolver();

      // Opening the descriptor first makes an unreadable Uri fail before any cache file is
      // created.
      ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");
      if (parcelFileDescriptor == null) {
        throw new IOException("Error opening file descriptor");
      }
      try {
        DocumentFile documentFile = DocumentFile.fromSingleUri(AppContext.getContext(), uri);
        File cacheDir = AppContext.getContext().getExternalCacheDir();
        result = new File(cacheDir, buildCacheName(documentFile));
        // The canonical path must lie under the cache directory, so a name whose .. segments climb
        // above it is rejected before anything is created.
        if (!isInsideDirectory(cacheDir, result)) {
          throw new IOException("Invalid file name");
        }
        // An existing cached file is returned as it is, without comparing it to current content.
        if (!result.exists()) {
          // Parent directories are needed because the name includes the authority and document
          // subfolders.
          if (!result.getParentFile().isDirectory() && !result.getParentFile().mkdirs()) {
            throw new IOException("Error creating parent directory");
          }
          if (!result.createNewFile()) {
            throw new IOException("Error creating file");
          }
          ReadableByteChannel in = Channels.newChannel(
              new FileInputStream(parcelFileDescriptor.getFileDescriptor())
          );
          WritableByteChannel out = Channels.newChannel(new FileOutputStream(result));
          try {
            copyChannel(in, out);
          } catch (IOException e) {
            // A partial copy is not kept, so a later call does not return it as the file.
            result.delete();
            throw e;
          } finally {
            in.close();
            out.close();
          }
        }
      } finally {
        parcelFileDescriptor.close();
      }
    }

    return result;
  }

  private static boolean isInsideDirectory(@Nullable File directory, @NonNull File file) throws IOException {
    // A null directory, as getExternalCacheDir can return, is compared as the current working
    // directory.
    File base = (directory != null ? directory : new File("")).getCanonicalFile();
    // Walks up from the file's canonical parent, so the file may sit at any depth below base, but
    // base itself does not count as inside.
    for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
      if (f.equals(base)) {
        return true;
      }
    }
    return false;
  }

  private static File getStorageVolumePath(String uuid) {
    try {
      StorageManager sm = (StorageManager) AppContext.getContext().getSystemService(Context.STORAGE_SERVICE);
      // Both are hidden platform methods reached by reflection; any failure, including a missing
      // method, is printed and yields null.
      Method getVolumeList = StorageManager.class.getDeclaredMethod("getVolumeList");
      if (!getVolumeList.isAccessible()) getVolumeList.setAccessible(true);
      Method getPathFile = StorageVolume.class.getDeclaredMethod("getPathFile");
      if (!getPathFile.isAccessible()) getPathFile.setAccessible(true);

      StorageVolume[] volumes = (StorageVolume[]) getVolumeList.invoke(sm);
      for (StorageVolume volume : volumes) {
        if (TextUtils.equals(uuid, volume.getUuid())) {
          return (File) getPathFile.invoke(volume);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  private static String queryDataPath(@NonNull ContentResolver resolver,
                                      @NonNull Uri uri,
                                      @Nullable String selection,
                                      @Nullable String[] selectionArgs) {
    try {
      String[] proj = {MediaStore.Images.Media.DATA};
      Cursor cursor = resolver.query(uri, proj, selection, selectionArgs, null);
      if (cursor != null) {
        try {
          int columnIndex = cursor.getColumnIndex(proj[0]);
          // Only the first row is read; a missing column or empty result gives null.
          if (columnIndex != -1 && cursor.moveToFirst()) {
            return cursor.getString(columnIndex);
          }
        } finally {
          IoUtils.closeQuietly(cursor);
        }
      }
    } catch (SecurityException e) {
      Logger.logException(e);
    }
    return null;
  }

  private static String buildCacheName(DocumentFile documentFile) {
    StringBuilder sb = new StringBuilder();
    Uri uri = documentFile.getUri();
    if (uri != null) {
      String authority = uri.getAuthority();
      if (authority != null) {
        sb.append(authority).append('/');
      }
      String lastPath = uri.getLastPathSegment();
      if (lastPath != null) {
        // Keeps the text after the last colon, e.g. Music/Album/song.mp3 from
        // primary:Music/Album/song.mp3, whose folder Music/Album is appended, giving
        // com.android.externalstorage.documents/Music/Album/song.mp3 with name song.mp3.
        Matcher matcher = Pattern.compile("[^:]*$").matcher(lastPath);
        if (matcher.find()) {
          String name = matcher.group();
          if (!TextUtils.isEmpty(name)) {
            if (name.contains("/")) {
              String parent = new File(name).getParent();
              if (parent != null && !parent.equals("/")) {
                sb.append(parent).append('/');
              }
            }
          }
        }
      }
    }
    sb.append(documentFile.getName());
    return sb.toString();
  }

  private static void copyChannel(ReadableByteChannel source, WritableByteChannel dest)
      throws IOException {
    ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

    while (source.read(buffer) != -1) {
      ((Buffer) buffer).flip();
      dest.write(buffer);
      // compact moves bytes a partial write left behind to the front, so nothing is dropped before
      // the next read.
      buffer.compact();
    }

    ((Buffer) buffer).flip();

    // After end of stream the buffer is drained until every remaining byte is written.
    while (buffer.hasRemaining()) {
      dest.write(buffer);
    }
  }

  public static String getPathFromUri(@NonNull Uri uri) {
    if (DocumentFile.isDocumentUri(AppContext.getContext(), uri)) {
      if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
        final String docId = getDocumentId(uri);
        // Ids look like primary:DCIM/a.jpg; the prefix is primary for main shared storage, or else
        // a volume UUID.
        final String[] split = docId.split(":");
        final String type = split[0];
        // An id naming a volume root, like primary:, splits into one part and gives no path.
        if (split.length == 2) {
          File directory;
          if (type.equals("primary")) {
            directory = Environment.getExternalStorageDirectory();
          } else {
            directory = getStorageVolumePath(type);
          }
          if (directory != null) {
            return new File(directory, split[1]).getAbsolutePath();
          }
        }
      } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
        String id = getDocumentId(uri);
        try {
          // Only the part before any colon must be numeric; otherwise null is returned rather than
          // an exception.
          long idLong = Long.parseLong(id.split(":")[0]);
          uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), idLong);
          return queryDataPath(AppContext.getContext().getContentResolver(), uri, null, null);
        } catch (NumberFormatException e) {
          return null;
        }
      } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
        final String docId = getDocumentId(uri);
        final String[] split = docId.split(":");
        final String type = split[0];
        // Ids look like image:42; the number becomes an _id selection on the matching external
        // MediaStore table, and other types give null.
        if (split.length >= 2) {
          if (type.equals("image")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          } else if (type.equals("video")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
          } else if (type.equals("audio")) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          } else {
            return null;
          }

          String selection = MediaStore.Images.Media._ID + "=?";
          String[] selectionArgs = new String[]{split[1]};
          return queryDataPath(AppContext.getContext().getContentResolver(), uri, selection, selectionArgs);
        }
      }
    } else if (isContentUri(uri)) {
      if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
        // For this authority the last path segment is returned as the path itself.
        return uri.getLastPathSegment();
      }
      String path = uri.getPath();
      if (path != null) {
        // At most one prefix is mapped, e.g. /external/Download/a.pdf becomes the external storage
        // directory plus Download/a.pdf.
        String[][] fstab = new String[][]{
            {"/root", "/"},
            {"/external", Environment.getExternalStorageDirectory().getAbsolutePath()}
        };
        for (String[] tuple : fstab) {
          if (path.startsWith(tuple[0])) {
            path = new File(tuple[1], path.substring(tuple[0].length())).getAbsolutePath();
            break;
          }
        }
        // The mapped path is returned only if it exists; otherwise the provider's _data column is
        // queried.
        if (new File(path).exists()) {
          return path;
        }
      }
      return queryDataPath(AppContext.getContext().getContentResolver(), uri, null, null);
    } else if (isFileUri(uri)) {
      return uri.getPath();
    }
    return null;
  }

  public static String getDocumentId(@NonNull Uri documentUri) {
    // From KitKat the platform parses the id; earlier releases parse document/<id> and
    // tree/<tree>/document/<id> by hand, and only that route reaches the throw below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return DocumentsContract.getDocumentId(documentUri);
    } else {
      final List<String> paths = documentUri.getPathSegments();
      if (paths.size() >= 2 && "document".equals(paths.get(0))) {
        return paths.get(1);
      }

      if (paths.size() >= 4
          && "tree".equals(paths.get(0))
          && "document".equals(paths.get(2))) {
        return paths.get(3);
      }
    }
    throw new IllegalArgumentException("Invalid URI: " + documentUri);
  }

  public static boolean isContentUri(@Nullable Uri uri) {
    return uri != null && "content".equals(uri.getScheme());
  }

  public static boolean isFileUri(@Nullable Uri uri) {
    return uri != null && "file".equals(uri.getScheme());
  }
}
