/*
 * Extends java.io.File so a path can carry metadata from a root ls listing, a per-instance Bundle
 * of cached values, and travel as a Parcelable. With an LsEntry attached, existence, directory
 * flag, size, modification time and canonical path come from it instead of the filesystem. Every
 * list and listFiles override funnels into listLocalFiles, which chooses root listing, a plain
 * directory read or FileRoots, and File-returning overrides such as getParentFile also return
 * LocalFile.
 */
package com.jrummyapps.android.files;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.roottools.commands.LsCommand;
import com.jrummyapps.android.roottools.commands.LsEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link File} that may be backed by an {@link LsEntry}.
 */
@SuppressWarnings("unused")
public class LocalFile extends File implements FileProxy {

  /**
   * Computed once in each constructor; absolutePath is what toString returns and what the parcel
   * stores.
   */
  public final String absolutePath;
  public final String fileName;

  /**
   * Guards lazy creation of extraData and the puts that cache values in it.
   */
  private final Object lock = new Object();
  private Bundle extraData;
  /**
   * Set only by the LsEntry and Parcel constructors; when present it replaces filesystem queries
   * in the overrides below.
   */
  private LsEntry entry;

  public LocalFile(@NonNull String path) {
    super(path);
    absolutePath = getAbsolutePath();
    fileName = getName();
  }

  public LocalFile(@NonNull File file) {
    // Only the absolute path is kept, so the entry and extra data of a LocalFile passed here are
    // not carried over.
    super(file.getAbsolutePath());
    absolutePath = getAbsolutePath();
    fileName = getName();
  }

  public LocalFile(@NonNull String dir, @NonNull String name) {
    super(dir, name);
    absolutePath = getAbsolutePath();
    fileName = getName();
  }

  public LocalFile(@NonNull LsEntry entry) {
    this(entry.path);
    this.entry = entry;
  }

  public LocalFile(@NonNull File dir, @NonNull String name) {
    super(dir, name);
    absolutePath = getAbsolutePath();
    fileName = getName();
  }

  protected LocalFile(Parcel src) {
    // Reads in the order writeToParcel writes: path, entry, then bundle.
    this(src.readString());
    entry = src.readParcelable(LsEntry.class.getClassLoader());
    extraData = src.readBundle(getClass().getClassLoader());
  }

  @NonNull
  public static LocalFile resolveCanonical(@NonNull LocalFile file) {
    // Canonicalises until the path stops changing; each step builds a LocalFile without the entry,
    // and a failed canonicalisation returns the absolute path unchanged, which ends the recursion.
    LocalFile canonical = file.getCanonicalLocalFile();
    if (!TextUtils.equals(file.absolutePath, canonical.absolutePath)) {
      return resolveCanonical(canonical);
    } else {
      return canonical;
    }
  }

  @Override
  @Nullable
  public FileType getFileType() {
    Bundle extra = getExtraData();
    // A cached null looks like no entry here, so a null from FileType.fromFile is recomputed on
    // every call.
    FileType type = extra.getParcelable("FILE_TYPE");
    if (type != null) return type;

    type = FileType.fromFile(this);

    synchronized (lock) {
      extra.putParcelable("FILE_TYPE", type);
    }

    return type;
  }

  @Nullable
  public LocalFile[] filterFiles(FileFilter filter) {
    LocalFile[] files = listLocalFiles();
    if (files == null) {
      return null;
    }

    ArrayList<LocalFile> list = new ArrayList<>();
    for (LocalFile f : files) {
      // A null filter accepts every child; the FilenameFilter variant below passes this directory
      // and the child's name.
      if (filter == null || filter.accept(f)) {
        list.add(f);
      }
    }

    return list.toArray(new LocalFile[list.size()]);
  }

  @Nullable
  public LocalFile[] filterFiles(FilenameFilter filter) {
    LocalFile[] files = listLocalFiles();
    if (files == null) {
      return null;
    }

    ArrayList<LocalFile> list = new ArrayList<>();
    for (LocalFile f : files) {
      if (filter == null || filter.accept(this, f.fileName)) {
        list.add(f);
      }
    }

    return list.toArray(new LocalFile[list.size()]);
  }

  @NonNull
  public LocalFile getAbsoluteLocalFile() {
    return new LocalFile(super.getAbsoluteFile());
  }

  @NonNull
  public LocalFile getCanonicalLocalFile() {
    return new LocalFile(getCanonicalPath());
  }

  @NonNull
  public Bundle getExtraData() {
    // The unlocked test skips locking once the bundle exists; the second test stops two threads
    // from each creating one.
    if (extraData == null) {
      synchronized (lock) {
        if (extraData == null) {
          extraData = new Bundle();
        }
      }
    }
    return extraData;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Nullable
  public FilePermission getFilePermission() {
    Bundle extra = getExtraData();
    // Unlike the type lookup, containsKey also treats a cached null as a result, so an unreadable
    // permission is not retried.
    if (extra.containsKey("FILE_PERMISSION")) {
      return extra.getParcelable("FILE_PERMISSION");
    }

    FilePermission permission = null;
    if (entry != null) {
      permission = FilePermission.fromLsEntry(entry);
    } else {
      try {
        // Without an entry the path is read directly; if that throws and root is available, one ls
        // entry for the path is fetched instead.
        permission = FilePermission.fromPath(absolutePath);
      } catch (IOException e1) {
        if (RootAccess.isAvailable()) {
          LsEntry lsEntry = LsCommand.getEntry(absolutePath);
          if (lsEntry != null) {
            permission = FilePermission.fromLsEntry(lsEntry);
          }
        }
      }
    }

    synchronized (lock) {
      extra.putParcelable("FILE_PERMISSION", permission);
    }

    return permission;
  }

  @Nullable
  public LocalFile getParentLocalFile() {
    String parent = getParent();
    return parent == null ? null : new LocalFile(parent);
  }

  @Nullable
  public Uri getUri() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? FileProvider.getUriForFile(AppContext.getContext(), FileProvider.AUTHORITY, this)
        : Uri.fromFile(this);
  }

  @Override
  public boolean exists() {
    // An attached entry counts as existence, so files seen only through root report true even when
    // the app cannot stat them.
    return entry != null || super.exists();
  }

  @Nullable
  public LocalFile[] listLocalFiles() {
    if (LsCommand.shouldListWithRoot(this)) {
      List<LsEntry> entries = LsCommand.listEntriesOrEmpty(true, absolutePath + separator);
      // An empty root listing falls through to return null, the same as a failed listing.
      if (!entries.isEmpty()) {
        int size = entries.size();
        LocalFile[] fileList = new LocalFile[size];
        for (int i = 0; i < size; i++) {
          fileList[i] = new LocalFile(entries.get(i));
        }
        return fileList;
      }
    } else if (canRead()) {
      // Children built from this and a name carry no entry and query the filesystem themselves.
      String[] items = super.list();
      if (items != null) {
        int size = items.length;
        LocalFile[] fileList = new LocalFile[size];
        for (int i = 0; i < size; i++) {
          fileList[i] = new LocalFile(this, items[i]);
        }
        return fileList;
      }
    } else {
      // Unreadable paths without root listing are delegated to FileRoots, whose result, null
      // included, is returned as is.
      return FileRoots.listFiles(this);
    }

    return null;
  }

  @NonNull
  @Override
  public File getAbsoluteFile() {
    return getAbsoluteLocalFile();
  }

  @NonNull
  @Override
  public File getCanonicalFile() {
    return getCanonicalLocalFile();
  }

  @NonNull
  @Override
  public String getCanonicalPath() {
    // A set entry path is trusted; otherwise an IOException falls back to the absolute path, so
    // this never throws.
    if (entry != null && entry.canonicalPath != null) {
      return entry.canonicalPath;
    } else {
      try {
        return super.getCanonicalPath();
      } catch (IOException e) {
        return absolutePath;
      }
    }
  }

  @Nullable
  @Override
  public File getParentFile() {
    return getParentLocalFile();
  }

  @Override
  public boolean isDirectory() {
    return entry != null ? entry.isDirectory : super.isDirectory();
  }

  @Override
  public long lastModified() {
    return entry != null ? entry.lastModified : super.lastModified();
  }

  @Override
  public long length() {
    return entry != null ? entry.size : super.length();
  }

  @Nullable
  @Override
  public String[] list() {
    LocalFile[] files = listLocalFiles();
    if (files == null) {
      return null;
    }

    int length = files.length;
    String[] list = new String[length];
    for (int i = 0; i < length; i++) {
      list[i] = files[i].fileName;
    }

    return list;
  }

  @Nullable
  @Override
  public String[] list(FilenameFilter filenameFilter) {
    String[] files = list();
    if (files == null || filenameFilter == null) {
      return files;
    }

    List<String> list = new ArrayList<>();
    for (int i = 0; i < files.length; i++) {
      if (filenameFilter.accept(this, files[i])) {
        list.add(files[i]);
      }
    }

    return list.toArray(new String[list.size()]);
  }

  @Nullable
  @Override
  public File[] listFiles() {
    return listLocalFiles();
  }

  @Nullable
  @Override
  public File[] listFiles(FileFilter filter) {
    return filterFiles(filter);
  }

  @Nullable
  @Override
  public File[] listFiles(FilenameFilter filter) {
    return filterFiles(filter);
  }

  @Override
  public String toString() {
    return absolutePath;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order must match the Parcel constructor; extraData is still null if it was never requested.
    dest.writeString(absolutePath);
    dest.writeParcelable(entry, flags);
    dest.writeBundle(extraData);
  }

  public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {

    @Override
    public LocalFile createFromParcel(Parcel source) {
      return new LocalFile(source);
    }

    @Override
    public LocalFile[] newArray(int size) {
      return new LocalFile[size];
    }
  };
}
