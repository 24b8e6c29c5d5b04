/*
 * Copies the result of an lstat call into an immutable, parcelable set of stat fields. lstat
 * chooses a source by SDK level: on Lollipop and later it calls android.system.Os.lstat and copies
 * that struct directly; on older releases it calls LibcoreOs.callLstat and reads the returned
 * object's fields by reflection. Any failure along either path yields null rather than an
 * exception. The Parcel constructor and writeToParcel must keep the same field order and types.
 */
package com.jrummyapps.android.os;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Parcel;
import android.os.Parcelable;
import android.system.Os;

import java.lang.reflect.Field;

/**
 * The equivalent of struct stat.
 */
public class StructStat implements Parcelable {

  public final long st_atime;
  public final long st_blksize;
  public final long st_blocks;
  public final long st_ctime;
  public final long st_dev;
  public final int st_gid;
  public final long st_ino;
  public final int st_mode;
  public final long st_mtime;
  public final long st_nlink;
  public final long st_rdev;
  public final long st_size;
  public final int st_uid;

  /**
   * Reads in exactly the order writeToParcel writes, with readInt for st_mode, st_uid and st_gid
   * and readLong for the rest; changing the order or a type on one side only shifts every later
   * field.
   */
  StructStat(Parcel in) {
    st_dev = in.readLong();
    st_ino = in.readLong();
    st_mode = in.readInt();
    st_nlink = in.readLong();
    st_uid = in.readInt();
    st_gid = in.readInt();
    st_rdev = in.readLong();
    st_size = in.readLong();
    st_atime = in.readLong();
    st_mtime = in.readLong();
    st_ctime = in.readLong();
    st_blksize = in.readLong();
    st_blocks = in.readLong();
  }

  @TargetApi(VERSION_CODES.LOLLIPOP)
  private StructStat(android.system.StructStat struct) {
    st_dev = struct.st_dev;
    st_ino = struct.st_ino;
    st_mode = struct.st_mode;
    st_nlink = struct.st_nlink;
    st_uid = struct.st_uid;
    st_gid = struct.st_gid;
    st_rdev = struct.st_rdev;
    st_size = struct.st_size;
    st_atime = struct.st_atime;
    st_mtime = struct.st_mtime;
    st_ctime = struct.st_ctime;
    st_blksize = struct.st_blksize;
    st_blocks = struct.st_blocks;
  }

  /**
   * Handles the pre-Lollipop object returned by LibcoreOs.callLstat, looking each field up by name
   * with getField, so only public fields are found; a missing or mistyped field throws
   * RuntimeException, which lstat turns into null.
   */
  private StructStat(Object obj) {
    Class<?> structClass = obj.getClass();
    st_dev = readLongField(structClass, "st_dev", obj);
    st_ino = readLongField(structClass, "st_ino", obj);
    st_mode = readIntField(structClass, "st_mode", obj);
    st_nlink = readLongField(structClass, "st_nlink", obj);
    st_uid = readIntField(structClass, "st_uid", obj);
    st_gid = readIntField(structClass, "st_gid", obj);
    st_rdev = readLongField(structClass, "st_rdev", obj);
    st_size = readLongField(structClass, "st_size", obj);
    st_atime = readLongField(structClass, "st_atime", obj);
    st_mtime = readLongField(structClass, "st_mtime", obj);
    st_ctime = readLongField(structClass, "st_ctime", obj);
    st_blksize = readLongField(structClass, "st_blksize", obj);
    st_blocks = readLongField(structClass, "st_blocks", obj);
  }

  /**
   * Field.getLong also accepts int-typed fields by widening, so a source struct that declares one
   * of these fields as int still reads here.
   */
  private static long readLongField(Class<?> structClass, String fieldName, Object whichStruct) {
    try {
      Field field = structClass.getField(fieldName);
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      return field.getLong(whichStruct);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Field.getInt does not narrow a long field and throws instead, which surfaces here as a
   * RuntimeException.
   */
  private static int readIntField(Class<?> structClass, String fieldName, Object whichStruct) {
    try {
      Field field = structClass.getField(fieldName);
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      return field.getInt(whichStruct);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    return "StructStat{" +
        "st_atime=" + st_atime +
        ", st_blksize=" + st_blksize +
        ", st_blocks=" + st_blocks +
        ", st_ctime=" + st_ctime +
        ", st_dev=" + st_dev +
        ", st_gid=" + st_gid +
        ", st_ino=" + st_ino +
        ", st_mode=" + st_mode +
        ", st_mtime=" + st_mtime +
        ", st_nlink=" + st_nlink +
        ", st_rdev=" + st_rdev +
        ", st_size=" + st_size +
        ", st_uid=" + st_uid +
        '}';
  }

  @Override
  public int describeContents() {
    // No file descriptors are written to the parcel, so there are no special contents to flag.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(st_dev);
    dest.writeLong(st_ino);
    dest.writeInt(st_mode);
    dest.writeLong(st_nlink);
    dest.writeInt(st_uid);
    dest.writeInt(st_gid);
    dest.writeLong(st_rdev);
    dest.writeLong(st_size);
    dest.writeLong(st_atime);
    dest.writeLong(st_mtime);
    dest.writeLong(st_ctime);
    dest.writeLong(st_blksize);
    dest.writeLong(st_blocks);
  }

  /**
   * Parcel uses this to rebuild instances through the package-private Parcel constructor.
   */
  public static final Creator<StructStat> CREATOR = new Creator<StructStat>() {
    public StructStat createFromParcel(Parcel in) {
      return new StructStat(in);
    }

    public StructStat[] newArray(int size) {
      return new StructStat[size];
    }
  };

  /**
   * Gets information about a file, not following a symbolic link.
   *
   * @param path the path of the file to get information about
   * @return the information, or {@code null}
   */
  public static StructStat lstat(String path) {
    // android.system.Os exists only from Lollipop, so older devices must take the reflective
    // Libcore path.
    if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      try {
        android.system.StructStat structStat = Os.lstat(path);
        return new StructStat(structStat);
      } catch (Exception ignored) {
      }
    } else {
      try {
        Object struct = LibcoreOs.callLstat(path);
        if (struct != null) {
          return new StructStat(struct);
        }
      } catch (Exception ignored) {
      }
    }
    // Reached when either lstat call throws, for example on a missing path, or when the older path
    // returns null.
    return null;
  }
}
