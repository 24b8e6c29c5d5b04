/*
 * Records whether an su binary can be found on the system path, along with its file permission,
 * whether it can run, and the version returned by Shell.SU.version. performCheck builds the
 * record, and getInstance caches the first result through a holder class. The parcel constructor
 * reads the fields in the same order writeToParcel writes them.
 */
package com.jrummyapps.android.roottools.checks;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.storage.StorageUtils;

import java.io.File;
import java.io.IOException;

public class SuCheck implements Parcelable {

  public static final Parcelable.Creator<SuCheck> CREATOR = new Parcelable.Creator<SuCheck>() {
    public SuCheck createFromParcel(Parcel source) { return new SuCheck(source); }
    public SuCheck[] newArray(int size) { return new SuCheck[size]; }
  };

  public final LocalFile binary;
  public final FilePermission permission;

  public final boolean exists;
  public final boolean executable;
  public final String version;

  SuCheck(Parcel p) {
    this.binary = p.readParcelable(LocalFile.class.getClassLoader());
    this.permission = p.readParcelable(FilePermission.class.getClassLoader());
    this.exists = p.readByte() != 0;
    this.executable = p.readByte() != 0;
    this.version = p.readString();
  }

  private SuCheck(LocalFile binary, FilePermission permission, boolean exists, boolean executable,
                  String version) {
    this.binary = binary;
    this.permission = permission;
    this.exists = exists;
    this.executable = executable;
    this.version = version;
  }

  public static SuCheck getInstance() {
    return SuCheckHolder.instance;
  }

  public static SuCheck performCheck() {
    try {
      File file = StorageUtils.findInSystemPath("su");
      if (file != null) {
        LocalFile binary = new LocalFile(file);
        String version = Shell.SU.version(false);
        FilePermission permission = FilePermission.fromPath(binary.absolutePath);
        // Counts as executable when su returned a version or the file itself is marked executable,
        // so a version alone is enough even if canExecute is false.
        boolean executable = version != null || binary.canExecute();
        return new SuCheck(binary, permission, true, executable, version);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached when su is not found or the lookup throws IOException; both flags are false and the
    // other fields null.
    return new SuCheck(null, null, false, false, null);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.binary, flags);
    dest.writeParcelable(this.permission, flags);
    dest.writeByte(exists ? (byte) 1 : (byte) 0);
    dest.writeByte(executable ? (byte) 1 : (byte) 0);
    dest.writeString(this.version);
  }

  private static final class SuCheckHolder {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static final SuCheck instance = performCheck();
  }

}
