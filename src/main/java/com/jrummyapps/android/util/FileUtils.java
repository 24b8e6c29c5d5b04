package com.jrummyapps.android.util;

import android.os.Build;
import android.os.StatFs;

import com.jrummyapps.android.files.documents.StorageAccess;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class FileUtils {

  /**
   * Writes a String to a file creating the file if it does not exist using the
   * default encoding for the VM. The file is overwritten.
   *
   * @param file the file to write
   * @param data the content to write to the file
   * @throws IOException in case of an I/O error
   */
  public static void writeString(File file, CharSequence data) throws IOException {
    // Uses the VM default charset and overwrites any existing content.
    writeString(file, data, Charset.defaultCharset(), false);
  }

  /**
   * Writes a String to a file creating the file if it does not exist.
   *
   * @param file     the file to write
   * @param data     the content to write to the file
   * @param charset  the encoding to use
   * @param append   if {@code true}, then the String will be added to the
   *                 end of the file rather than overwriting
   * @throws IOException in case of an I/O error
   */
  public static void writeString(File file, CharSequence data, Charset charset, boolean append) throws IOException {
    writeString(file, data == null ? null : data.toString(), charset, append);
  }

  /**
   * Writes a String to a file creating the file if it does not exist.
   *
   * @param file     the file to write
   * @param data     the content to write to the file
   * @param charset  the encoding to use
   * @param append   if {@code true}, then the String will be added to the
   *                 end of the file rather than overwriting
   * @throws IOException in case of an I/O error
   */
  public static void writeString(File file, String data, Charset charset, boolean append) throws IOException {
    OutputStream out = null;
    try {
      out = openOutputStream(file, append);
      out.write(data.getBytes(CharsetUtils.name(charset)));
      out.close(); // don't swallow close Exception if the write completes normally
    } finally {
      IoUtils.closeQuietly(out);
    }
  }

  /**
   * Delete file and directory
   */
  public static boolean deleteRecursively(File file) {
    // Children go first because a directory must be empty before it can be deleted. Child failures
    // are ignored, so the final delete returns false if anything is left.
    if (file.isDirectory()) {
      File[] contents = file.listFiles();
      // listFiles returns null on an I/O or permission error; only the directory itself is tried
      // then.
      if (contents == null) return file.delete();
      for (File f : contents) {
        if (f.isDirectory()) {
          deleteRecursively(f);
        } else {
          //noinspection ResultOfMethodCallIgnored
          f.delete();
        }
      }
    }
    // Plain files go straight here; a path that does not exist returns false.
    return file.delete();
  }

  /**
   * Copy file and directory
   */
  public static boolean copyRecursively(File source, File target) {
    // Copying goes on after a failed child so as much as possible is copied; the result is false
    // if any single file failed.
    boolean success = true;
    if (source.isDirectory()) {
      if (!target.exists()) {
        //noinspection ResultOfMethodCallIgnored
        target.mkdir();
      }
      String[] children = source.list();
      // A directory that cannot be listed counts as empty and still reports success.
      if (children != null) {
        for (String child : children) {
          if (!copyRecursively(new File(source, child), new File(target, child))) {
            success = false;
          }
        }
      }
    } else {
      if (!copyFile(source, target)) {
        success = false;
      }
    }
    return success;
  }

  /**
   * Available Bytes in Path
   */
  public static long getAvailableSpace(String filename) {
    // StatFs is given the enclosing mount point; if none is found, the path itself is used.
    File dest;
    try {
      MountPoint point = MountPoint.findMountPoint(filename);
      dest = new File(point.getMountPoint());
    } catch (MountPoint.MountException e) {
      dest = new File(filename);
    }
    return StorageUtils.getAvailableBytes(new StatFs(dest.getAbsolutePath()));
  }

  /**
   * Returns the file type of the provided file.
   */
  public static String getFileExtension(File file) {
    return getExtension(file.getName());
  }

  /**
   * Returns the file type of the file with the provided name.
   */
  public static String getExtension(String filename) {
    // A dot at index 0 is not an extension: ".bashrc" gives "", "a.tar.gz" gives "gz", "name."
    // gives "".
    int lastIndexOfDot = filename.lastIndexOf(".");
    String extension = "";
    if (lastIndexOfDot > 0) {
      extension = filename.substring(lastIndexOfDot + 1);
    }
    return extension;
  }

  /**
   * Copy one file to another
   */
  public static boolean copyFile(File source, File target) {
    boolean success = true;
    InputStream in = null;
    OutputStream out = null;
    try {
      in = openInputStream(source);
      out = openOutputStream(target);
      byte[] buf = new byte[32768];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } catch (IOException e) {
      success = false;
      e.printStackTrace();
    } finally {
      IoUtils.closeQuietly(in);
      IoUtils.closeQuietly(out);
    }
    return success;
  }

  /**
   * Provides the file name without an extension
   */
  public static String getNameWithoutExtension(File file) {
    // A leading dot is stripped first: ".bashrc" stays "bashrc", ".config.json" gives "config",
    // "a.tar.gz" gives "a.tar", "." gives "".
    String fileName = file.getName();
    if (fileName.startsWith(".") && fileName.length() > 1) {
      fileName = fileName.substring(1);
    }
    int lastIndexOfDot = fileName.lastIndexOf(".");
    if (lastIndexOfDot != -1) {
      return fileName.substring(0, lastIndexOfDot);
    }
    return fileName;
  }

  /**
   * Returns the digest as uppercase hex, or null if the algorithm is unknown or the file cannot be
   * read.
   */
  public static String computeDigest(File file, String algorithm) {
    String result;
    InputStream digestInputStream = null;
    try {
      final byte[] buffer = new byte[8192];
      int read;
      digestInputStream = openInputStream(file);
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      while ((read = digestInputStream.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
      final byte[] md5sum = digest.digest();

      result = "";
      for (int b : md5sum) {
        // Masking undoes sign extension and adding 0x100 forces three digits so substring(1) keeps
        // a leading zero: 0x0A gives "10a", then "0a"; -1 gives "1ff", then "ff".
        String numericString = Integer.toString((b & 0xFF) + 0x100, 16).substring(1);
        result += numericString.toUpperCase(Locale.ENGLISH);
      }
    } catch (final NoSuchAlgorithmException e) {
      result = null;
    } catch (IOException ioe) {
      result = null;
    } finally {
      IoUtils.closeQuietly(digestInputStream);
    }
    return result;
  }

  /**
   * Never returns null; a missing, directory or unreadable file throws.
   */
  public static InputStream openInputStream(File file) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageUtils.isInRemovableStorage(file)) {
      try {
        return StorageAccess.getInstance().openInputStream(file);
      } catch (Exception e) {
        Logger.logWarning(String.format(Locale.ENGLISH, "Error opening an InputStream for '%s' using DocumentFile.",
            file.getAbsolutePath()));
      }
    }
    if (file.exists()) {
      if (file.isDirectory()) {
        throw new IOException("File '" + file + "' exists but is a directory");
      }
      if (file.canRead()) {
        return new FileInputStream(file);
      }
      throw new IOException("File '" + file + "' cannot be read");
    }
    throw new FileNotFoundException("File '" + file + "' does not exist");
  }


  /**
   * Opens a {@link FileOutputStream} for the specified file, checking and
   * creating the parent directory if it does not exist.
   * <p>
   * At the end of the method either the stream will be successfully opened,
   * or an exception will have been thrown.
   * <p>
   * The parent directory will be created if it does not exist.
   * The file will be created if it does not exist.
   * An exception is thrown if the file object exists but is a directory.
   * An exception is thrown if the file exists but cannot be written to.
   * An exception is thrown if the parent directory cannot be created.
   *
   * @param file   the file to open for output, must not be {@code null}
   * @param append if {@code true}, then bytes will be added to the
   *               end of the file rather than overwriting
   * @return a new {@link FileOutputStream} for the specified file
   * @throws IOException if the file object is a directory
   * @throws IOException if the file cannot be written to
   * @throws IOException if a parent directory needs creating but that fails
   */
  public static OutputStream openOutputStream(File file, boolean append) throws IOException {
    // From Lollipop, files on removable storage go through StorageAccess first; if that throws,
    // the warning is logged and the plain checks below are used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageUtils.isInRemovableStorage(file)) {
      try {
        return StorageAccess.getInstance().openOutputStream(file, append);
      } catch (Exception e) {
        Logger.logWarning(String.format(Locale.ENGLISH, "Error opening an OutputStream for '%s' using DocumentFile.",
            file.getAbsolutePath()));
      }
    }
    if (file.exists()) {
      if (file.isDirectory()) {
        throw new IOException("File '" + file + "' exists but is a directory");
      }
      if (file.canWrite()) {
        return new FileOutputStream(file, append);
      }
      throw new IOException("File '" + file + "' cannot be written to");
    }
    File parent = file.getParentFile();
    // mkdirs also returns false when the directory already exists, so isDirectory tells that case
    // apart from a real failure.
    if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
      throw new IOException("Directory '" + parent + "' could not be created");
    }
    return new FileOutputStream(file, append);
  }

  /**
   * Opens a {@link FileOutputStream} for the specified file, checking and
   * creating the parent directory if it does not exist.
   * <p>
   * At the end of the method either the stream will be successfully opened,
   * or an exception will have been thrown.
   * <p>
   * The parent directory will be created if it does not exist.
   * The file will be created if it does not exist.
   * An exception is thrown if the file object exists but is a directory.
   * An exception is thrown if the file exists but cannot be written to.
   * An exception is thrown if the parent directory cannot be created.
   *
   * @param file the file to open for output, must not be {@code null}
   * @return a new {@link FileOutputStream} for the specified file
   * @throws IOException if the file object is a directory
   * @throws IOException if the file cannot be written to
   * @throws IOException if a parent directory needs creating but that fails
   */
  public static OutputStream openOutputStream(File file) throws IOException {
    return openOutputStream(file, false);
  }

  /**
   * Returns a human-readable version of the file size, where the input
   * represents a specific number of bytes.
   *
   * @param size the number of bytes
   * @return a human-readable display value (includes units)
   */
  public static String formatSize(long size) {
    return formatSize(size, false);
  }

  /**
   * A unit step happens once the value passes 900, so 1000 bytes shows "0.98KB". Only called with
   * simplevalue false, so values under 100 keep two decimals (5000 gives "4.88KB") and larger ones
   * none (500000 gives "488KB"). Negative sizes stay in bytes.
   */
  private static String formatSize(long size, boolean simplevalue) {
    float s = size;
    String unit = "B";
    if (s > 900) {
      unit = "KB";
      s /= 1024;
    }
    if (s > 900) {
      unit = "MB";
      s /= 1024;
    }
    if (s > 900) {
      unit = "GB";
      s /= 1024;
    }
    if (s > 900) {
      unit = "TB";
      s /= 1024;
    }
    if (s > 900) {
      unit = "PB";
      s /= 1024;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(s < 1 ? String.format(Locale.ENGLISH, "%.2f", s)
        : s < 10 ? simplevalue ? String.format(Locale.ENGLISH, "%.1f", s) : String.format(Locale.ENGLISH, "%.2f", s)
        : s < 100 ? simplevalue ? String.format(Locale.ENGLISH, "%.0f", s) : String.format(Locale.ENGLISH, "%.2f", s)
        : String.format(Locale.ENGLISH, "%.0f", s)
    );
    sb.append(unit);
    return sb.toString();
  }

  /**
   * Computes the MD5 checksum of a file.
   *
   * @param file the file to compute checksum for
   * @return  the hexadecimal checksum string or {@code null} in case of error
   */
  public static String getMd5(File file) {
    // Uppercase hex, or null on a read error.
    return computeDigest(file, "MD5");
  }
}
