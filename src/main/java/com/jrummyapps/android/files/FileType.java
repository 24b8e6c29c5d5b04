/*
 * Sorts files into broad categories by extension, with FOLDER for directories and UNKNOWN as the
 * fallback. fromExtension scans the constants in declaration order and returns the first whose
 * list holds the lowercased extension. An extension listed under several categories therefore
 * resolves to the earliest one. The enum is sent as a Parcelable by its ordinal.
 */
package com.jrummyapps.android.files;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jrummyapps.android.util.FileUtils;

import java.io.File;

public enum FileType implements Parcelable {

  /**
   * Declaration order matters: these specific types come before broader groups that repeat their
   * extensions, so "apk" yields APK rather than ARCHIVE and "svg" yields SVG rather than VECTOR.
   */
  PDF("pdf"),
  SVG("svg"),
  APK("apk"),
  JAR("jar"),
  SEVENZIP("7z", "7zip"),
  ZIP("z01", "z02", "z03", "z04", "z05", "zip"),
  RAR("r01", "r02", "r03", "r04", "r05", "rar"),
  TAR("bz2", "lz", "lzma", "tar", "gz", "taz", "tbz", "tgz", "tlz", "txz"),
  FONT("eot", "fnt", "font", "otf", "ttc", "ttf", "woff"),
  EBOOK("azw", "azw3", "cbr", "cbz", "epub", "fb2", "iba", "ibooks", "lit", "mobi"),
  AUDIO("3ga", "aac", "aiff", "amr", "cda", "dvf", "flac", "gpx", "logic", "m4a", "m4b", "m4p", "midi",
        "mp3", "ogg", "pcm", "snd", "sng", "uax", "vlc", "wav", "wma", "wpl"),
  VIDEO("264", "3g2", "3gp", "asf", "asx", "avi", "bik", "dash", "dvr", "flv", "h264", "m2t", "m2ts",
        "m4v", "mkv", "mod", "mov", "movie", "mp4", "mpeg", "mpeg-4", "mpg", "mswmm", "mts", "ogv",
        "prproj", "rec", "rmvb", "sfm", "tod", "tp", "ts", "vob", "webm", "wmv"),
  BITMAP("bmp", "dib", "dng", "dt2", "emf", "gif", "ico", "icon", "jpeg", "jpg", "map", "pcx", "pic",
         "png", "psd", "raw", "tga", "thm", "tif", "tiff", "wbmp", "wdp", "webp", "yuv"),
  /**
   * Its "dng" and "raw" entries also appear in BITMAP, which is declared first, so those
   * extensions resolve to BITMAP.
   */
  CAMERA("arw", "cr2", "crw", "dcr", "dng", "fpx", "mrw", "nef", "orf", "pcd", "ptx", "raf", "raw", "rw2"),
  VECTOR("ai", "cdr", "csh", "drw", "emz", "odg", "pic", "sda", "svg", "swf", "wmf"),
  MSWORD("doc", "docm", "docx", "docxml", "dot", "dotm", "dotx", "mcw", "wps"),
  MSEXCEL("xl", "xls", "xlsb", "xlsm", "xlsx", "xlt", "xlthtml", "xltm", "xltx", "xlw"),
  MSPOWERPOINT("pot", "pps", "ppt", "pptx", "pptm", "potx", "potm", "pps", "ppsx", "ppsm"),
  /**
   * Many of these are claimed by an earlier constant, such as "zip" by ZIP, "tar" by TAR and "cbz"
   * by EBOOK, so ARCHIVE is returned only for the rest, such as "deb" or "cab".
   */
  ARCHIVE("001", "002", "003", "004", "005", "006", "007", "008", "009", "010",
          "7z", "7zip", "a00", "a01", "a02", "a03", "a04", "a05", "ace", "air", "apk", "arc", "arj",
          "asec", "bar", "c00", "c01", "c02", "c03", "cab", "cbr", "cbz", "cso", "deb", "dlc", "gz", "gzip",
          "hqx", "inv", "ipa", "isz", "jar", "msu", "MSU", "nbh", "pak", "r00", "r01", "r02", "r03", "r04",
          "r05", "r06", "r07", "r08", "r09", "r10", "rar", "rpm", "sis", "sit", "sitd", "sitx",
          "tar", "tgz", "tgz", "webarchive", "xap", "z01", "z02", "z03", "z04", "z05", "zip"),
  WEB("cfm", "htaccess", "htm", "html", "phtml", "rss", "xhtm", "xhtml", "xml"),
  EXECUTABLE("bin", "exe", "prg"),
  DATABASE("accdb", "cdb", "db", "dbf", "dsn", "frm", "mdb", "sdb", "sql", "sqlite", "sqlitedb"),
  DISK("cif", "cso", "disc", "dmg", "dsk", "img", "iso", "omg", "sdi", "toast", "vcd", "vdi"),
  SYS("bashrc", "cfg", "cnf", "conf", "config", "dat", "inf", "ini", "ins", "prf", "prop", "properties", "sys", "system"),
  SHELL("bsh", "rc", "sh"),
  SOURCE("actionscript", "as", "bas", "bash", "bat", "bsh", "c", "c#", "c++", "cbl", "cc", "ccp", "ccs", "cfm", "cgi",
         "chh", "cls", "cmd", "cob", "cobol", "coffee", "cp", "cpp", "cs", "css", "dif", "diff", "for", "h", "java",
         "js", "json", "ksh", "less", "lisp", "lsp", "lua", "make", "pas", "perl", "php", "pl", "prl", "py", "rb",
         "scpt", "sh", "smali", "vb", "vbs"),
  SPREADSHEET("csv", "gsheet", "nb", "numbers", "ods", "sdc", "sxc", "xls", "xlsm", "xlsx"),
  DOCUMENT("abw", "aww", "chm", "cnt", "dbx", "djvu", "doc", "docm", "docx", "dot", "dotm", "dotx", "eml",
           "epub", "ind", "indd", "key", "keynote", "mht", "mpp", "mpt", "odf", "ods", "odt", "ott", "oxps",
           "pages", "pdf", "pmd", "pot", "potx", "pps", "ppsx", "ppt", "pptm", "pptx", "prn", "prproj", "pub",
           "pwi", "rep", "rtf", "sdd", "sdw", "shs", "snp", "sxw", "tpl", "vsd", "wlmp", "wpd", "wps", "wri", "xps"),
  /**
   * TEXT is declared late, so shared entries such as "html", "ini", "csv" and "xls" resolve to
   * WEB, SYS, SPREADSHEET and MSEXCEL; TEXT is returned for the rest, such as "txt" or "log".
   */
  TEXT("alx", "application", "asp", "csv", "eng", "htm", "html", "ini", "jad", "log", "lrc", "lst", "nfo",
       "opml", "plist", "pts", "reg", "rep", "rtf", "srt", "sub", "tbl", "text", "txt", "xml", "xsd", "xls", "xslt"),
  /**
   * These two constants take no extensions, so their arrays are empty; fromExtension never returns
   * FOLDER, and fromFile returns it for directories.
   */
  FOLDER,
  UNKNOWN;

  /**
   * The lowercased input is compared case-sensitively against these entries.
   */
  public final String[] extensions;

  FileType(String... extensions) {
    this.extensions = extensions;
  }

  /**
   * Directories go straight to FOLDER; anything else is classified by the extension that FileUtils
   * extracts.
   */
  public static FileType fromFile(File file) {
    return file.isDirectory() ? FOLDER : fromExtension(FileUtils.getFileExtension(file));
  }

  /**
   * UNKNOWN is last and matches every input, so the loop ends there when no earlier constant
   * matches.
   */
  public static FileType fromExtension(String extension) {
    for (FileType type : values()) {
      if (type.matchesExtension(extension)) {
        return type;
      }
    }
    return UNKNOWN;
  }

  public boolean matchesExtension(String extension) {
    // A null or empty extension skips the search.
    if (!TextUtils.isEmpty(extension)) {
      extension = extension.toLowerCase();
      if (extensions != null && extensions.length > 0) {
        for (String ext : extensions) {
          if (extension.equals(ext)) {
            return true;
          }
        }
      }
    }
    // Reached when nothing matched; only UNKNOWN answers true, which makes it a match-all,
    // including for null or empty input.
    return this == UNKNOWN;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    // Only the ordinal is written, so reordering or inserting constants changes which constant a
    // stored number decodes to.
    dest.writeInt(ordinal());
  }

  public static final Parcelable.Creator<FileType> CREATOR = new Creator<FileType>() {
    public FileType createFromParcel(Parcel source) {
      // Indexes values() by the stored ordinal; a number outside that range throws
      // ArrayIndexOutOfBoundsException.
      return FileType.values()[source.readInt()];
    }

    public FileType[] newArray(int size) {
      return new FileType[size];
    }
  };
}
