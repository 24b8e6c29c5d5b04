/*
 * Moves, copies, deletes and creates files with plain java.io calls first, then falls back to the
 * Storage Access Framework for removable storage, and finally to root commands when RootAccess
 * reports root. deleteAny, deleteRecursively and deleteFile form a chain in which every single
 * deletion goes through deleteFile's fallbacks. Failures are reported as false rather than thrown.
 */
package com.jrummyapps.android.files;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.jrummyapps.android.files.documents.KitkatStorageAccess;
import com.jrummyapps.android.files.documents.StorageAccess;
import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.roottools.commands.FileOps;
import com.jrummyapps.android.storage.StorageUtils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

  /**
   * Delegates to the general utility's recursive copy, so directories are copied with their
   * contents, which the move fallbacks rely on.
   */
  public static boolean copy(@NonNull File source, @NonNull File dest) {
    return com.jrummyapps.android.util.FileUtils.copyRecursively(source, dest);
  }

  public static boolean move(@NonNull File source, @NonNull File dest) {
    boolean success = source.renameTo(dest);
    if (success) {
      return true;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageUtils.isInRemovableStorage(dest)) {
      // A shared parent means only the name changes, so a DocumentFile rename is enough; a
      // different parent needs a copy followed by a delete.
      if (TextUtils.equals(source.getParent(), dest.getParent())) {
        DocumentFile sourceFile = StorageAccess.getInstance().getDocumentFile(source);
        if (sourceFile != null) {
          success = sourceFile.renameTo(dest.getName());
          if (success) {
            return true;
          }
        }
      } else {
        // deleteAny runs only after copy succeeded, so a failed copy never removes the source.
        success = copy(source, dest) && deleteAny(source);
        if (success) {
          return true;
        }
      }
    } else if (source.exists()) {
      success = copy(source, dest) && deleteAny(source);
      if (success) {
        return true;
      }
    }

    // Reached only when every earlier attempt failed, since each success returns at once; without
    // root the last failure is returned.
    if (RootAccess.isAvailable()) {
      success = FileOps.move(source, dest);
    }

    return success;
  }

  public static boolean deleteAny(@NonNull File file) {
    if (file.isDirectory()) {
      // Wrapping in LocalFile makes deleteRecursively list through LocalFile.listFiles, which can
      // list with root, and the children it returns are LocalFiles too.
      LocalFile localFile = file instanceof LocalFile ? (LocalFile) file : new LocalFile(file);
      return deleteRecursively(localFile);
    }
    return deleteFile(file);
  }

  public static boolean ensureDirectory(@NonNull File directory) {
    boolean success = false;
    if (directory.exists()) {
      // An existing path counts only if it is a directory; an existing regular file gives false
      // with no fallback.
      return directory.isDirectory();
    } else if (directory.mkdirs()) {
      success = true;
    } else if (StorageUtils.isInRemovableStorage(directory)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        StorageAccess storageAccess = StorageAccess.getInstance();
        DocumentFile documentFile = storageAccess.resolveDocumentFile(directory);
        if (documentFile != null && documentFile.isDirectory()) {
          return true;
        }
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
        try {
          KitkatStorageAccess.mkdir(directory);
          if (directory.isDirectory()) {
            return true;
          }
        } catch (IOException ignore) {
        }
      }
    }

    if (!success && RootAccess.isAvailable()) {
      success = FileOps.mkdir(directory);
      // Directories made with root on internal storage get mode 0755.
      if (success && StorageUtils.isInternalStorage(directory)) {
        FileOps.chmod("0755", new File[]{directory});
      }
    }

    return success;
  }

  public static boolean deleteRecursively(@NonNull File directory) {
    File[] files = directory.listFiles();
    if (files == null) {
      // listFiles returns null for a non-directory or unreadable path, so the path goes straight
      // to deleteFile.
      return deleteFile(directory);
    }

    for (File file : files) {
      // Child results are not collected; the return value reflects only the directory itself.
      if (file.isDirectory()) deleteRecursively(file);
      else deleteFile(file);
    }

    return deleteFile(directory);
  }

  public static boolean deleteFile(@NonNull File file) {
    boolean deleted = file.delete();
    if (deleted) {
      return true;
    }

    if (StorageUtils.isInRemovableStorage(file)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        DocumentFile documentFile = StorageAccess.getInstance().getDocumentFile(file);
        if (documentFile != null && documentFile.delete()) {
          return true;
        }
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && KitkatStorageAccess.delete(file)) {
        return true;
      }
    }

    if (RootAccess.isAvailable() && FileOps.delete(file)) {
      return true;
    }

    // A path that no longer exists after the fallbacks counts as deleted; otherwise one more plain
    // delete decides.
    if (file.exists()) {
      deleted = file.delete();
    } else {
      deleted = true;
    }

    return deleted;
  }
}
