/*
 * Holds one parsed "ls -l" line as an immutable value that can be passed through a Parcel. A
 * parser fills a Builder through its chained setters and calls build(), which copies every field
 * into the entry. Parcel writing and reading use one fixed field order, and owner and group names
 * are turned into numeric ids only when asked.
 */
package com.jrummyapps.android.roottools.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file as listed by "ls -l".
 */
public class LsEntry implements Parcelable {

  /**
   * Rebuilds entries through the protected Parcel constructor, so the Parcel must hold fields in
   * the order writeToParcel wrote them.
   */
  public static final Parcelable.Creator<LsEntry> CREATOR = new Parcelable.Creator<LsEntry>() {
    public LsEntry createFromParcel(Parcel source) { return new LsEntry(source); }
    public LsEntry[] newArray(int size) { return new LsEntry[size]; }
  };

  public final String path;
  public final String name;
  public final String permissions;
  /** The link target for a symbolic link, otherwise null. */
  public final String canonicalPath;
  public final String owner;
  public final String group;
  public final long size;
  public final long lastModified;
  public final long inode;
  public final boolean isDirectory;
  public final char type;

  LsEntry(Builder builder) {
    path = builder.path;
    name = builder.name;
    permissions = builder.permissions;
    // The link target is kept only when the builder was flagged as a symlink; a target set on a
    // plain file is dropped.
    canonicalPath = builder.symlink ? builder.linkTarget : null;
    owner = builder.owner;
    group = builder.group;
    size = builder.size;
    lastModified = builder.modified;
    inode = builder.inode;
    isDirectory = builder.directory;
    type = builder.type;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; changing either order without the
   * other shifts every later field.
   */
  protected LsEntry(Parcel in) {
    path = in.readString();
    name = in.readString();
    permissions = in.readString();
    canonicalPath = in.readString();
    owner = in.readString();
    group = in.readString();
    size = in.readLong();
    lastModified = in.readLong();
    inode = in.readLong();
    isDirectory = in.readByte() != 0;
    // The type char was written as an int, so it is narrowed back here.
    type = (char) in.readInt();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * @return the owner's user id: the owner column when ls printed ids, else the id the system gives
   * the name, or -1 if it has none.
   */
  public int getUid() {
    return toId(owner);
  }

  /**
   * @return the group id, found as for {@link #getUid()}.
   */
  public int getGid() {
    return toId(group);
  }

  /**
   * A numeric column such as "0" parses straight to 0; a name such as "root" goes to the system
   * lookup, and any negative answer becomes -1.
   */
  private static int toId(String name) {
    try {
      return Integer.parseInt(name);
    } catch (NumberFormatException e) {
      int id = android.os.Process.getUidForName(name);
      return id < 0 ? -1 : id;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(path);
    dest.writeString(name);
    dest.writeString(permissions);
    dest.writeString(canonicalPath);
    dest.writeString(owner);
    dest.writeString(group);
    dest.writeLong(size);
    dest.writeLong(lastModified);
    dest.writeLong(inode);
    // Parcel has no boolean writer here, so the flag travels as the byte 1 or 0.
    dest.writeByte(isDirectory ? (byte) 1 : (byte) 0);
    dest.writeInt(type);
  }

  public static final class Builder {

    String path;
    String name;
    String permissions;
    String linkTarget;
    String owner;
    String group;
    long size;
    long modified;
    /**
     * Stays -1 when the parser never sets an inode, for listings printed without one.
     */
    long inode = -1;
    boolean directory;
    boolean symlink;
    char type;

    Builder() {
    }

    public Builder path(String path) {
      this.path = path;
      return this;
    }

    /**
     * Takes the last segment when ls printed a whole path, e.g. "/system/bin" gives "bin".
     */
    public Builder name(String name) {
      int index = name.lastIndexOf('/');
      // For "/system/bin" the last slash is at index 7, giving "bin"; a lone "/" has length 1 and
      // is kept whole.
      this.name = index != -1 && name.length() > 1 ? name.substring(index + 1) : name;
      return this;
    }

    public Builder permissions(String permissions) {
      this.permissions = permissions;
      return this;
    }

    public Builder linkTarget(String linkTarget) {
      this.linkTarget = linkTarget;
      return this;
    }

    public Builder owner(String owner) {
      this.owner = owner;
      return this;
    }

    public Builder group(String group) {
      this.group = group;
      return this;
    }

    public Builder size(long size) {
      this.size = size;
      return this;
    }

    public Builder modified(long modified) {
      this.modified = modified;
      return this;
    }

    public Builder inode(long inode) {
      this.inode = inode;
      return this;
    }

    /**
     * Takes the link count so parsers can chain it, but the entry stores no link count.
     */
    public Builder links(int links) {
      return this;
    }

    public Builder directory(boolean directory) {
      this.directory = directory;
      return this;
    }

    public Builder symlink(boolean symlink) {
      this.symlink = symlink;
      return this;
    }

    public Builder type(char type) {
      this.type = type;
      return this;
    }

    public LsEntry build() {
      return new LsEntry(this);
    }
  }
}
