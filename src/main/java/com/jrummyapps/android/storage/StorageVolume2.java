package com.jrummyapps.android.storage;

/**
 * A storage volume: its type, its state (one of the Environment.MEDIA_ values) and its path.
 */
public interface StorageVolume2 {

  StorageType getType();

  String getState();

  String getPath();

  enum StorageType {
    PRIMARY,
    REMOVABLE,
    USB,
    REMOTE
  }
}
