/*
 * Describes one file's type letter, permission string, octal mode, inode, owner uid and gid, built
 * either from a parsed ls entry or from an lstat of a path. The two factories start from different
 * forms. fromLsEntry derives the octal text from the symbolic string with toNumeric. fromPath
 * turns the raw st_mode into symbolic text with toSymbolic and into octal text with toOctal.
 * Instances are immutable and are sent as a Parcelable, whose fields are written and read back in
 * one fixed order.
 */
package com.jrummyapps.android.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.os.StructStat;
import com.jrummyapps.android.roottools.commands.LsEntry;

import java.io.IOException;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class FilePermission implements Parcelable {

  /**
   * When built from a path, this is ten-character ls-style text such as "drwxr-xr-x"; when built
   * from an ls entry, it is that entry's own text.
   */
  public final String permissions;
  /**
   * Octal mode text without a leading zero, such as "755", or four digits such as "4755" when
   * setuid, setgid or sticky bits are set.
   */
  public final String octal;
  /**
   * First character of the symbolic string, such as '-', 'd' or 'l', or '?' for an unrecognised
   * file type.
   */
  public final char type;
  public final long inode;
  public final int uid;
  public final int gid;
  public final String path;

  public static FilePermission fromLsEntry(LsEntry file) {
    String path = file.path;
    String permissions = file.permissions;
    // Throws IllegalArgumentException if the entry's permission text does not match the pattern
    // toNumeric accepts.
    String octal = toNumeric(file.permissions);
    char type = file.type;
    long inode = file.inode;
    int uid = file.getUid();
    int gid = file.getGid();
    return new FilePermission(path, permissions, octal, type, inode, uid, gid);
  }

  public static FilePermission fromPath(String path) throws IOException {
    StructStat stat = StructStat.lstat(path);
    // A null stat result is reported as an IOException naming the path.
    if (stat == null) {
      throw new IOException("lstat failed for '" + path + "'");
    }
    String symbolic = toSymbolic(stat.st_mode);
    if (symbolic == null || symbolic.length() != 10) {
      throw new IOException("Failed parsing st_mode. Expected 10 characters.");
    }
    String octal = toOctal(stat.st_mode);
    // The type letter is taken from the symbolic string, so the type and permissions fields agree.
    char type = symbolic.charAt(0);
    return new FilePermission(path, symbolic, octal, type, stat.st_ino, stat.st_uid, stat.st_gid);
  }

  // Keeps the permission and special bits of the mode, each at its own position, and prints them in octal.
  public static String toOctal(int mode) {
    int owner = 0;
    owner += (mode & 0x100) != 0 ? 256 : 0;
    owner += (mode & 0x80) != 0 ? 128 : 0;
    // Execute and setuid share one switch: 0x40 alone adds 64, 0x800 alone adds 2048, and both
    // together add 2112.
    switch (mode & 0x840) {
      case 0x40:
        owner += 64;
        break;
      case 0x800:
        owner += 2048;
        break;
      case 0x840:
        owner += 2112;
        break;
    }

    int group = 0;
    group += (mode & 0x20) != 0 ? 32 : 0;
    group += (mode & 0x10) != 0 ? 16 : 0;
    switch (mode & 0x408) {
      case 0x8:
        group += 8;
        break;
      case 0x400:
        group += 1024;
        break;
      case 0x408:
        group += 1032;
        break;
    }

    int other = 0;
    other += (mode & 4) != 0 ? 4 : 0;
    other += (mode & 2) != 0 ? 2 : 0;
    switch (mode & 0x201) {
      case 0x1:
        other += 1;
        break;
      case 0x200:
        other += 512;
        break;
      case 0x201:
        other += 513;
    }

    // Example: mode 0x81ED gives owner 256+128+64=448, group 32+8=40 and other 4+1=5, a sum of 493
    // printed as "755"; adding setuid 0x800 gives 2541, printed as "4755".
    return Integer.toOctalString(owner + group + other);
  }

  /**
   * Builds ls-style text: one type letter from the 0xf000 field, then read, write and execute
   * characters for owner, group and other, always ten characters.
   */
  public static String toSymbolic(int mode) {
    String permissions = "";

    switch (mode & 0xf000) {
      case 0x8000:
        permissions += '-';
        break;
      case 0x4000:
        permissions += 'd';
        break;
      case 0xa000:
        permissions += 'l';
        break;
      case 0x1000:
        permissions += 'p';
        break;
      case 0x2000:
        permissions += 'c';
        break;
      case 0x6000:
        permissions += 'b';
        break;
      case 0xc000:
        permissions += 's';
        break;
      case 0xe000:
        permissions += 'w';
        break;
      default:
        permissions += '?';
        break;
    }

    permissions += (mode & 0x100) != 0 ? 'r' : '-';
    permissions += (mode & 0x80) != 0 ? 'w' : '-';

    // All four combinations of the two masked bits have a case, so exactly one character is added:
    // 's' for setuid with execute, 'S' for setuid without execute.
    switch (mode & 0x840) {
      case 0x40:
        permissions += 'x';
        break;
      case 0x800:
        permissions += 'S';
        break;
      case 0x840:
        permissions += 's';
        break;
      case 0:
        permissions += '-';
        break;
    }

    permissions += (mode & 0x20) != 0 ? 'r' : '-';
    permissions += (mode & 0x10) != 0 ? 'w' : '-';

    // The group slot follows the same scheme, using the setgid bit 0x400.
    switch (mode & 0x408) {
      case 0x8:
        permissions += 'x';
        break;
      case 0x400:
        permissions += 'S';
        break;
      case 0x408:
        permissions += 's';
        break;
      case 0:
        permissions += '-';
        break;
    }

    permissions += (mode & 4) != 0 ? 'r' : '-';
    permissions += (mode & 2) != 0 ? 'w' : '-';

    // The other slot uses the sticky bit 0x200, shown as 't' with execute and 'T' without.
    switch (mode & 0x201) {
      case 0x1:
        permissions += 'x';
        break;
      case 0x200:
        permissions += 'T';
        break;
      case 0x201:
        permissions += 't';
        break;
      case 0:
        permissions += '-';
        break;
    }

    return permissions;
  }

  public static String toNumeric(String permissions) {
    // Only nine or ten characters from this set are accepted; any other text throws
    // IllegalArgumentException.
    if (!permissions.matches("^[rwxSTstdcb\\-lp?]{9,10}$")) {
      throw new IllegalArgumentException("Invalid permission string: '" + permissions + "'");
    }

    // A ten-character string is taken to start with the type letter, which is dropped so the
    // triplets begin at index 0.
    if (permissions.length() == 10) {
      permissions = permissions.substring(1);
    }

    int special = parseSpecialBits(permissions);
    int owner = parseTriplet(permissions.substring(0, 3));
    int group = parseTriplet(permissions.substring(3, 6));
    int other = parseTriplet(permissions.substring(6, 9));

    // Example: "-rwsr-xr-x" becomes "rwsr-xr-x", giving special 4, owner 7, group 5 and other 5,
    // so the result is "4755"; with no special bits only three digits come back, such as "755".
    if (special == 0) {
      return String.format(Locale.ENGLISH, "%d%d%d", owner, group, other);
    } else {
      return String.format(Locale.ENGLISH, "%d%d%d%d", special, owner, group, other);
    }
  }

  /**
   * Only a lowercase x, s or t in the third position counts as execute, so 'S' and 'T' add nothing
   * to the digit.
   */
  private static int parseTriplet(String triplet) {
    int val = 0;

    if (triplet.charAt(0) == 'r') val += 4;
    if (triplet.charAt(1) == 'w') val += 2;

    if (triplet.charAt(2) == 'x' || triplet.charAt(2) == 's' || triplet.charAt(2) == 't') val += 1;
    return val;
  }

  /**
   * Reads the execute slots at indexes 2, 5 and 8: setuid adds 4, setgid adds 2 and sticky adds 1.
   */
  private static int parseSpecialBits(String triplets) {
    // Lowercasing makes 'S' count like 's' and 'T' count like 't', because the special bit is set
    // whether or not execute is.
    triplets = triplets.toLowerCase(Locale.ENGLISH);
    int val = 0;

    if (triplets.charAt(2) == 's') val += 4;
    if (triplets.charAt(5) == 's') val += 2;
    if (triplets.charAt(8) == 't') val += 1;

    return val;
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them; if one order changes without
   * the other, every later field is misread.
   */
  protected FilePermission(Parcel in) {
    path = in.readString();
    permissions = in.readString();
    octal = in.readString();
    // The char was written as an int and is narrowed back here.
    type = (char) in.readInt();
    inode = in.readLong();
    uid = in.readInt();
    gid = in.readInt();
  }

  public FilePermission(String path, String permissions, String octal, char type, long inode, int uid, int gid) {
    this.path = path;
    this.permissions = permissions;
    this.octal = octal;
    this.type = type;
    this.inode = inode;
    this.uid = uid;
    this.gid = gid;
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Returns only the octal text, such as "755".
    return octal;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(path);
    dest.writeString(permissions);
    dest.writeString(octal);
    dest.writeInt(type);
    dest.writeLong(inode);
    dest.writeInt(uid);
    dest.writeInt(gid);
  }

  public static final Parcelable.Creator<FilePermission> CREATOR = new Creator<FilePermission>() {
    public FilePermission createFromParcel(Parcel source) {
      return new FilePermission(source);
    }

    public FilePermission[] newArray(int size) {
      return new FilePermission[size];
    }
  };
}
