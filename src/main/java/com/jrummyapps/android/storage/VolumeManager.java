/*
 * Lists the device's storage volumes, starting with primary external storage and adding removable
 * volumes from the system storage manager on newer releases. Paths are canonicalized so the same
 * volume reached through different links gives one path.
 */
package com.jrummyapps.android.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.storage.StorageVolume2.StorageType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes of the device, read afresh on each call since volumes come and go.
 */
public class VolumeManager {

  private static final VolumeManager instance = new VolumeManager();

  public static VolumeManager getInstance() {
    return instance;
  }

  /**
   * @return the primary storage first, then the removable volumes the storage manager knows.
   */
  public List<StorageVolume2> getVolumes() {
    List<StorageVolume2> volumes = new ArrayList<>();
    File primary = StorageUtils.canonicalize(Environment.getExternalStorageDirectory());
    volumes.add(new SimpleStorageVolume(StorageType.PRIMARY, Environment.getExternalStorageState(),
        primary.getAbsolutePath()));
    // StorageVolume.getDirectory exists only from Android R, so older releases report just the
    // primary volume.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      StorageManager storageManager =
          (StorageManager) AppContext.getContext().getSystemService(Context.STORAGE_SERVICE);
      if (storageManager != null) {
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
          File directory = volume.getDirectory();
          // Primary was already added first; non-removable volumes and those without a directory
          // are skipped.
          if (volume.isPrimary() || !volume.isRemovable() || directory == null) continue;
          volumes.add(new SimpleStorageVolume(StorageType.REMOVABLE, volume.getState(),
              StorageUtils.canonicalize(directory).getAbsolutePath()));
        }
      }
    }
    return volumes;
  }
}
