/*
 * Plain value holder for a storage volume's type, state string and path. equals and hashCode
 * compare all three fields and accept nulls, and toString returns only the path.
 */
package com.jrummyapps.android.storage;

import com.jrummyapps.android.storage.StorageVolume2.StorageType;

public class SimpleStorageVolume implements StorageVolume2 {

  private StorageType type;
  private String state;
  private String path;

  public SimpleStorageVolume(StorageType type, String state, String path) {
    this.type = type;
    this.state = state;
    this.path = path;
  }

  @Override
  public StorageType getType() {
    return type;
  }

  @Override
  public String getState() {
    return state;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class comparison means an instance never equals an instance of a subclass.
    if (o == null || getClass() != o.getClass()) return false;

    SimpleStorageVolume that = (SimpleStorageVolume) o;

    if (type != that.type) return false;
    if (state != null ? !state.equals(that.state) : that.state != null) return false;
    return path != null ? path.equals(that.path) : that.path == null;

  }

  @Override
  public int hashCode() {
    // Combines the same three fields as equals with the usual multiplier of 31, so equal objects
    // always hash alike.
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (state != null ? state.hashCode() : 0);
    result = 31 * result + (path != null ? path.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return path;
  }
}
