/*
 * Maps java.io.File paths on mounted volumes onto Storage Access Framework DocumentFile trees so
 * files can be found, created, read and written through the content resolver. Each public entry
 * finds the file's MountPoint and gets its root document from resolveMountRoot. It then walks the
 * path segments below the mount point with findFile, creating missing parts where the method
 * allows. Roots come from a cache keyed by mount path, then from a persisted write grant that
 * validates against the mount directory, and otherwise from the user. For the user case, a worker
 * thread posts a permission dialog to the app handler and blocks on pickerLock until onUriPicked
 * delivers the picked tree or null. The picker's result reaches onUriPicked only through
 * onActivityResult, so the hosting Activity has to forward it there.
 */
package com.jrummyapps.android.files.documents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;

import com.jrummyapps.android.app.ActivityTracker;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.resources.Resources2;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.StorageUtils;
import com.jrummyapps.android.util.DocumentIdProvider;
import com.jrummyapps.android.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides support storage manager access.
 */
@TargetApi(21)
public class StorageAccess {

    /**
     * Single shared instance. The dialog and task call back into it through getInstance, so the
     * cache and the lock are process-wide.
     */
    private static final StorageAccess INSTANCE = new StorageAccess();

    /**
     * Maps a mount point path to its tree root. The synchronized wrapper serializes individual get
     * and put calls from different threads. Entries are never removed in this class.
     */
    private final Map<String, DocumentFile> documentCache = Collections.synchronizedMap(new HashMap<String, DocumentFile>());

    /**
     * Serves both as the monitor the requesting thread waits on and as the slot that carries the
     * picked Uri from onUriPicked to that thread.
     */
    private final UriHolder pickerLock = new UriHolder();

    /**
     * Read-only grants are rejected outright. A write grant must still pass validateUri against
     * the mount path.
     */
    private Uri uriForPermission(UriPermission uriPermission, String mountPoint) {
        Uri uri = uriPermission.getUri();
        if (!uriPermission.isWritePermission()) {
            return null;
        } else {
            return validateUri(uri, mountPoint);
        }
    }

    /**
     * Accepts uri only if it opens as a tree whose root name equals the last name in path and
     * whose last-modified time equals that of the File; otherwise it returns null. For mount path
     * "/mnt/ext" the tree root must be named "ext", so a tree with another root name is refused.
     */
    private Uri validateUri(Uri uri, String path) {
        Uri result = uri;
        DocumentFile documentFile = DocumentFile.fromTreeUri(AppContext.getContext(), uri);
        if (documentFile == null) {
            result = null;
        } else {
            File file = new File(path);
            if (!file.getName().equals(documentFile.getName())) {
                result = null;
            } else if (file.lastModified() != documentFile.lastModified()) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Tries to resolve the root document of a mount point, asking the user for access if needed.
     *
     * @param mountPoint The mount point which we need access to.
     * @return The root document of the mount point, or null.
     */
    private DocumentFile resolveMountRoot(MountPoint mountPoint) {
        DocumentFile root = null;

        String path = mountPoint.getMountPoint();
        Uri uri;

        // If we've already got a DocumentFile for this mount point, return it
        if (documentCache.containsKey(path)) {
            root = documentCache.get(path);
        } else {
            // Do we have persisted access?
            uri = findPersistedUri(mountPoint);
            if (uri != null) {
                root = persistRoot(uri, path);
            } else {
                // Off the UI thread, block until the user has picked a tree
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    // The first dialog shows the plain request message. After a rejected pick this
                    // is switched to the error text for the next round.
                    int titleResId = Resources2.StringIds.storage_manager_permission_message;
                    String storageName = StorageUtils.getStorageName(new LocalFile(path));

                    // Loops until a pick validates or a null Uri arrives. An invalid pick, or an
                    // IllegalStateException that is logged, starts another round with a fresh
                    // dialog.
                    while (true) {
                        try {
                            try {
                                synchronized (pickerLock) {
                                    // The dialog is posted while holding the lock, so onUriPicked
                                    // can only wake this thread once it waits.
                                    AppContext.getHandler().post(new ShowPermissionDialogTask(storageName, titleResId));
                                    pickerLock.wait();
                                    // A null Uri comes from Cancel, a missing picker app, a
                                    // cancelled picker or no current Activity. Turning it into an
                                    // InterruptedException routes it to the single handler below,
                                    // which ends the wait.
                                    if (pickerLock.uri == null) {
                                        throw new InterruptedException();
                                    }
                                    // The picked tree is checked against the mount path in the
                                    // same way as a persisted grant.
                                    uri = validateUri(pickerLock.uri, path);
                                    if (uri == null) {
                                        titleResId = Resources2.StringIds.storage_manager_permission_error;
                                    } else {
                                        // Takes the persistable grant and caches the root, so
                                        // later calls for this mount point skip the dialog.
                                        return persistRoot(uri, path);
                                    }
                                }
                            } catch (IllegalStateException ise) {
                                Logger.error("Error showing dialog. Did the Activity get destroyed?", ise);
                            }
                        } catch (InterruptedException ie) {
                            Logger.warn("Requesting the storage permission was interrupted.", ie);
                            // root is still null here, so the caller sees no access.
                            return root;
                        }
                    }
                } else {
                    // On the main thread no dialog is shown and nothing waits, so root stays null.
                    Logger.log("Cannot request the storage permission from the UI thread.");
                }
            }
        }

        return root;
    }

    public static StorageAccess getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the first persisted permission that is a write grant and validates against this
     * mount point's path, or null if none does. The search follows the order of
     * getPersistedUriPermissions.
     */
    private Uri findPersistedUri(MountPoint mountPoint) {
        Uri result = null;
        List<UriPermission> list = AppContext.getContext().getContentResolver().getPersistedUriPermissions();
        String path = mountPoint.getMountPoint();

        for (UriPermission uriPerm : list) {
            if ((result = uriForPermission(uriPerm, path)) != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Takes read and write persistable access so the grant stays after the app restarts. It then
     * caches the tree root under the mount path, replacing any earlier entry for that path.
     */
    private DocumentFile persistRoot(Uri uri, String path) {
        AppContext.getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DocumentFile result = DocumentFile.fromTreeUri(AppContext.getContext(), uri);
        documentCache.put(path, result);
        return result;
    }

    /**
     * Finds the existing document for file without creating anything. It returns null below API
     * 21, when no mount point is found, when access is not granted, or when any segment is
     * missing. On a worker thread it may block while the user is asked. On the main thread,
     * without a cached or persisted grant, it returns null.
     */
    public DocumentFile getDocumentFile(File file) {
        DocumentFile result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String path = file.getAbsolutePath();
            MountPoint mountPoint = MountPoint.tryFindMountPoint(path);
            if (mountPoint != null) {
                DocumentFile root = resolveMountRoot(mountPoint);
                if (root != null) {
                    if (path.equals(mountPoint.getMountPoint())) {
                        result = root;
                    } else {
                        String[] split;
                        try {
                            String mp = mountPoint.getMountPoint();
                            // Drops the mount path and the separator after it. With mount
                            // "/mnt/ext" and path "/mnt/ext/Music/a.mp3" this gives "Music/a.mp3",
                            // which splits into "Music" and "a.mp3".
                            split = path.substring(mp.length() + 1).split(File.separator);
                        } catch (IndexOutOfBoundsException e) {
                            // A path too short to hold the mount path plus a separator ends here
                            // with null.
                            return null;
                        }

                        result = root;
                        for (String segment : split) {
                            // The walk stops at the first missing segment, so a path that only
                            // partly exists gives null.
                            if ((result = result.findFile(segment)) == null) {
                                return null;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * A missing file is first created as a document, together with any missing parent directories,
     * so writing to a new path works. IOException is thrown when no document can be found or
     * created.
     */
    public OutputStream openOutputStream(File file, boolean append) throws IOException {
        DocumentFile document;
        if (file.exists()) {
            document = getDocumentFile(file);
        } else {
            document = createDocumentFile(file);
        }
        if (document == null) {
            throw new IOException("Error creating or finding document for " + file);
        }
        ContentResolver resolver = AppContext.getContext().getContentResolver();
        // "wa" appends. "wt" truncates, so a shorter content leaves no old bytes behind.
        return append ? resolver.openOutputStream(document.getUri(), "wa") : resolver.openOutputStream(document.getUri(), "wt");
    }

    /**
     * Called by the UI when the user picks a persistable Uri, or with null when nothing was picked.
     *
     * @param uri The Uri that was picked.
     */
    void onUriPicked(Uri uri) {
        // The value is stored and notify is called under the same lock the requester holds while
        // posting and waiting, so the value is visible when that thread wakes.
        synchronized (pickerLock) {
            pickerLock.uri = uri;
            pickerLock.notify();
        }
    }

    /**
     * Passes on the result of the document tree picker.
     *
     * @param requestCode The standard requestCode
     * @param resultCode  The standard resultCode
     * @param data        The standard data
     * @return true if the Intent was handled
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 69 is the request code RequestPermissionDialog passes to startActivityForResult. Results
        // with other codes are left to the caller, and missing data is reported as null.
        if (requestCode == 69) {
            onUriPicked(data == null ? null : data.getData());
        }

        return requestCode == 69;
    }

    /**
     * Works like getDocumentFile but creates what is missing. Intermediate segments become
     * directories, and the last segment becomes a file whose MIME type comes from
     * DocumentIdProvider. Existing segments, including an existing last one, are reused, so an
     * existing path returns its document unchanged.
     */
    public DocumentFile createDocumentFile(File filePath) {
        DocumentFile result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String path = filePath.getAbsolutePath();
            MountPoint mountPoint = MountPoint.tryFindMountPoint(path);
            if (mountPoint != null) {
                DocumentFile root = resolveMountRoot(mountPoint);
                if (root != null) {
                    if (path.equals(mountPoint.getMountPoint())) {
                        result = root;
                    } else {
                        String[] split;
                        try {
                            String mp = mountPoint.getMountPoint();
                            split = path.substring(mp.length() + 1).split(File.separator);
                        } catch (IndexOutOfBoundsException e) {
                            return null;
                        }

                        DocumentFile documentFile = root;

                        int len = split.length;
                        // For "a/b.txt" with neither present, "a" is created as a directory and
                        // "b.txt" is created as a file inside it.
                        for (int i = 0; i < len; ++i) {
                            result = documentFile.findFile(split[i]);
                            if (result == null) {
                                if (i == len - 1) {
                                    result = documentFile.createFile(DocumentIdProvider.getInstance().getMimeType(filePath), split[i]);
                                } else {
                                    result = documentFile.createDirectory(split[i]);
                                }
                            }
                            // A failed create ends with null. Directories created in earlier
                            // iterations are left in place.
                            if (result == null) {
                                return null;
                            }
                            documentFile = result;
                        }

                        result = documentFile;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Resolves the path as a chain of directories and creates every missing segment, including the
     * last, as a directory. Unlike createDocumentFile, a missing final segment never becomes a
     * file, and a failure to split the path is logged.
     */
    public DocumentFile resolveDocumentFile(File filePath) {
        DocumentFile result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String path = filePath.getAbsolutePath();
            MountPoint mountPoint = MountPoint.tryFindMountPoint(path);
            if (mountPoint != null) {
                DocumentFile root = resolveMountRoot(mountPoint);
                if (root != null) {
                    if (path.equals(mountPoint.getMountPoint())) {
                        result = root;
                    } else {
                        String[] split;
                        try {
                            String mp = mountPoint.getMountPoint();
                            split = path.substring(mp.length() + 1).split(File.separator);
                        } catch (Exception e) {
                            Logger.error("Failed to get filenames array from " + path, e);
                            return null;
                        }

                        DocumentFile documentFile = root;

                        for (String filename : split) {
                            result = documentFile.findFile(filename);
                            if (result == null) {
                                result = documentFile.createDirectory(filename);
                            }
                            if (result == null) {
                                return null;
                            }
                            documentFile = result;
                        }

                        result = documentFile;
                    }
                }
            }
        }

        return result;
    }

    /**
     * An existing file is only looked up. A missing file goes through createDocumentFile, so
     * reading a path that does not exist creates a document there first.
     */
    public InputStream openInputStream(File file) throws IOException {
        DocumentFile document;
        if (file.exists()) {
            document = getDocumentFile(file);
        } else {
            document = createDocumentFile(file);
        }
        if (document == null) {
            throw new IOException("Error creating or finding document for " + file);
        }
        return AppContext.getContext().getContentResolver().openInputStream(document.getUri());
    }

    /**
     * Cancel and a missing picker app report null at once. OK hands over to the tree picker, whose
     * result comes back through onActivityResult.
     */
    public static class RequestPermissionDialog extends DialogFragment {

        /**
         * The label and message id travel in the fragment arguments, so they are still there if
         * the fragment is re-created.
         */
        public static RequestPermissionDialog newInstance(String storageName, int titleResId) {
            RequestPermissionDialog dialog = new RequestPermissionDialog();

            Bundle bundle = new Bundle();
            bundle.putInt("title_res_id", titleResId);
            bundle.putString("storage_label", storageName);
            dialog.setArguments(bundle);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            String storageLabel = arguments.getString("storage_label");
            // Falls back to the plain request message when the argument is missing.
            int titleId = arguments.getInt("title_res_id", Resources2.StringIds.storage_manager_permission_message);

            // Both the fragment and the dialog are non-cancelable. Without a button press
            // onUriPicked would never be called and the waiting thread would stay blocked.
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(Resources2.StringIds.storage_manager_permission_title)
                    .setMessage(getString(titleId, storageLabel, AppContext.getAppName()))
                    .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Wakes the waiting thread with null, which ends the request.
                            StorageAccess.getInstance().onUriPicked(null);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                // Restricts the picker to storage on the device.
                                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
                                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // This request code is the one onActivityResult checks for.
                                getActivity().startActivityForResult(intent, 69);
                            } catch (ActivityNotFoundException e) {
                                // No app handles the tree intent, so null is reported rather than
                                // leaving the requester waiting.
                                StorageAccess.getInstance().onUriPicked(null);
                            }
                        }
                    }).create();
        }
    }

    /**
     * Runs on the handler's thread and shows the dialog over whatever Activity ActivityTracker
     * reports as current.
     */
    private final class ShowPermissionDialogTask implements Runnable {

        private final String storageLabel;
        private final int titleResId;

        ShowPermissionDialogTask(String storageLabel, int titleResId) {
            this.storageLabel = storageLabel;
            this.titleResId = titleResId;
        }

        @Override
        public void run() {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if (activity == null) {
                // With no Activity to host the dialog, the waiting thread is released with null.
                StorageAccess.this.onUriPicked(null);
            } else {
                DialogFragment dialogFragment = RequestPermissionDialog.newInstance(storageLabel, titleResId);
                dialogFragment.show(activity.getFragmentManager(), "RequestStoragePermissionDialog");
            }
        }
    }

    final class UriHolder {
        Uri uri;
    }
}
