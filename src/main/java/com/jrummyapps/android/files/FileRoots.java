/*
 * Builds directory listings for a few well-known system paths by probing candidate child names
 * with exists() instead of enumerating the directory. The canonical form of parent picks the case.
 * "/" probes ROOT_DIRS and "/data" probes DATA_DIRS. "/data/data" and "/data/app" probe names
 * derived from installed package names, and a directory whose parent is "/data/app" yields
 * base.apk. The parent of the external storage directory yields that directory plus numbered and
 * extra siblings. Every other path, and any exception, gives null, so callers must tell null apart
 * from an empty array.
 */
package com.jrummyapps.android.files;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.jrummyapps.android.app.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FileRoots {

    /**
     * Candidate names probed under "/data". Array order is the order of the returned listing, and
     * names that do not exist on the device are dropped.
     */
    static final String[] DATA_DIRS = new String[]{
            "adb",
            "anr",
            "app",
            "app-asec",
            "app-lib",
            "app-private",
            "audio",
            "backup",
            "bootchart",
            "bugreports",
            "connectivity",
            "dalvik-cache",
            "data",
            "drm",
            "fpc",
            "local",
            "lost+found",
            "media",
            "mediarm",
            "misc",
            "nfc",
            "property",
            "resource-cache",
            "security",
            "shared",
            "system",
            "time",
            "tombstones",
            "user"
    };

    /**
     * Candidate names probed under "/". Entries that embed Build.DEVICE are computed once when the
     * class loads; for a device value of "foo" the entry becomes "init.foo.rc".
     */
    static final String[] ROOT_DIRS = new String[]{
            "acct",
            "bin",
            "cache",
            "charger",
            "config",
            "d",
            "data",
            "default.prop",
            "dev",
            "etc",
            "file_contexts",
            "firmware",
            "fstab." + Build.DEVICE,
            "home",
            "init",
            "init." + Build.DEVICE + ".diag.rc",
            "init." + Build.DEVICE + ".rc",
            "init." + Build.DEVICE + ".usb.rc",
            "init.environ.rc",
            "init.rc",
            "init.trace.rc",
            "init.usb.configfs.rc",
            "init.usb.rc",
            "init.zygote32.rc",
            "init.zygote64_32.rc",
            "lib",
            "mnt",
            "oem",
            "opt",
            "persist",
            "proc",
            "property_contexts",
            "res",
            "root",
            "sbin",
            "sdcard",
            "seapp_contexts",
            "selinux_version",
            "sepolicy",
            "service_contexts",
            "storage",
            "su",
            "sys",
            "system",
            "usr",
            "uventd." + Build.DEVICE + ".rc",
            "uventd.rc",
            "var",
            "vendor",
            "xbin",
    };

    /**
     * In the "/" and "/data" cases children are built from parent itself, so they keep the
     * caller's form of the path. The external storage case builds them from the canonical path
     * string instead.
     */
    public static LocalFile[] listFiles(LocalFile parent) {
        try {
            String path = LocalFile.resolveCanonical(parent).absolutePath;
            if (path.equals("/")) {
                List<LocalFile> rootFiles = new ArrayList<>();
                for (String name : ROOT_DIRS) {
                    LocalFile root = new LocalFile(parent, name);
                    if (root.exists()) {
                        rootFiles.add(root);
                    }
                }
                return rootFiles.toArray(new LocalFile[rootFiles.size()]);
            }
            // A path under "/data" that matches none of the four inner cases drops out to the
            // final null.
            if (path.startsWith("/data")) {
                if (path.equals("/data")) {
                    List<LocalFile> rootFiles = new ArrayList<>();
                    for (String name : DATA_DIRS) {
                        LocalFile root = new LocalFile(parent, name);
                        if (root.exists()) {
                            rootFiles.add(root);
                        }
                    }
                    return rootFiles.toArray(new LocalFile[rootFiles.size()]);
                }
                if (path.equals("/data/data")) {
                    List<LocalFile> rootFiles = new ArrayList<>();
                    // Flag 0 asks for no extra metadata, since only packageName is read. A package
                    // whose folder does not exist under /data/data is skipped.
                    List<ApplicationInfo> applicationInfoList = AppContext.getContext().getPackageManager().getInstalledApplications(0);
                    for (ApplicationInfo applicationInfo : applicationInfoList) {
                        String name = applicationInfo.packageName;
                        LocalFile root = new LocalFile(parent, name);
                        if (root.exists()) {
                            rootFiles.add(root);
                        }
                    }
                    return rootFiles.toArray(new LocalFile[rootFiles.size()]);
                }
                if (path.equals("/data/app")) {
                    List<LocalFile> rootFiles = new ArrayList<>();
                    List<ApplicationInfo> applicationInfoList = AppContext.getContext().getPackageManager().getInstalledApplications(0);
                    for (ApplicationInfo applicationInfo : applicationInfoList) {
                        String packageName = applicationInfo.packageName;
                        // Each package gets two candidates: "com.example.app" is probed as
                        // "com.example.app-1" and "com.example.app-2", and both are listed if both
                        // exist.
                        for (int i : new int[]{1, 2}) {
                            // Locale.ENGLISH keeps the %d output in ASCII digits whatever the
                            // device locale is.
                            String name = String.format(Locale.ENGLISH, "%s-%d", packageName, i);
                            LocalFile root = new LocalFile(parent, name);
                            if (root.exists()) {
                                rootFiles.add(root);
                            }
                        }
                    }
                    return rootFiles.toArray(new LocalFile[rootFiles.size()]);
                }
                // Matches on the string parent of the given file rather than its canonical path,
                // so "/data/app/com.example.app-1" qualifies. base.apk is returned without an
                // exists() check.
                if (TextUtils.equals(parent.getParent(), "/data/app")) {
                    return new LocalFile[]{new LocalFile(parent, "base.apk")};
                }
            } else if (path.equals(Environment.getExternalStorageDirectory().getParent())) {
                // This is the directory that holds Environment.getExternalStorageDirectory(), and
                // that directory is always listed first.
                List<LocalFile> rootFiles = new ArrayList<>();

                LocalFile emulatedDir = new LocalFile(Environment.getExternalStorageDirectory());
                rootFiles.add(emulatedDir);

                String[] ancillaryDirs = {"obb", "legacy"};
                // Probes the names "0" through "10". The entry equal to emulatedDir is skipped so
                // the external storage directory is not listed twice.
                for (int i = 0; i < 11; i++) {
                    LocalFile file = new LocalFile(path, String.valueOf(i));
                    if (file.exists() && !emulatedDir.equals(file)) {
                        rootFiles.add(file);
                    }
                }
                // Result order is the storage directory, then the numbered directories ascending,
                // then obb, then legacy.
                for (String name : ancillaryDirs) {
                    LocalFile root = new LocalFile(path, name);
                    if (root.exists()) {
                        rootFiles.add(root);
                    }
                }
                return rootFiles.toArray(new LocalFile[rootFiles.size()]);
            }
        } catch (Exception e) {
            // ignored
        }
        // Reached for unhandled paths and whenever the try block threw, since every Exception is
        // caught above.
        return null;
    }
}
