/*
 * Maps a file's type to an icon resource and an opaque ARGB color, and the FileProxy overloads
 * just read the file's type and delegate. Building the final icon is left to subclasses, which
 * implement getIcon using getDrawable and can keep results in iconCache.
 */
package com.jrummyapps.android.files.icons;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.FileProxy;
import com.jrummyapps.android.files.FileType;
import com.jrummyapps.android.resources.R;
import com.jrummyapps.android.theme.AppTheme;

public abstract class BaseFileIconProvider implements FileIconProvider {

  /**
   * Keyed by drawable resource id, this cache is public so subclasses such as
   * CachingFileIconProvider can fill it, giving one cache per provider instance.
   */
  public final SparseArray<Drawable> iconCache = new SparseArray<Drawable>();

  public int getIconResId(FileProxy file) {
    return getIconResId(file.getFileType());
  }

  public int getIconResId(FileType fileType) {
    // Types with the same look share a case group, so every archive format gets the zip icon, and
    // DOCUMENT, SYS and TEXT all use the document icon. A null type throws NullPointerException
    // from the switch.
    switch (fileType) {
      case APK:
        return R.drawable.ic_apk_box_white_24dp;
      case AUDIO:
        return R.drawable.ic_music_box_white_24dp;
      case BITMAP:
      case CAMERA:
      case VECTOR:
        return R.drawable.ic_image_white_24dp;
      case ARCHIVE:
      case JAR:
      case RAR:
      case TAR:
      case ZIP:
      case SEVENZIP:
        return R.drawable.ic_zip_white_24dp;
      case DATABASE:
        return R.drawable.ic_database_white_24dp;
      case DOCUMENT:
        return R.drawable.ic_file_document_box_white_24dp;
      case FOLDER:
        return R.drawable.ic_folder_white_24dp;
      case FONT:
        return R.drawable.ic_font_box_white_24dp;
      case SHELL:
      case SOURCE:
        return R.drawable.ic_code_array_white_24dp;
      case SPREADSHEET:
        return R.drawable.ic_spreadsheet_white_24dp;
      case MSEXCEL:
        return R.drawable.ic_file_excel_box_white_24dp;
      case MSPOWERPOINT:
        return R.drawable.ic_file_powerpoint_box_white_24dp;
      case MSWORD:
        return R.drawable.ic_file_word_box_white_24dp;
      case PDF:
        return R.drawable.ic_file_pdf_box_white_24dp;
      case SVG:
      case WEB:
        return R.drawable.ic_web_white_24dp;
      case SYS:
        return R.drawable.ic_file_document_box_white_24dp;
      case TEXT:
        return R.drawable.ic_file_document_box_white_24dp;
      case VIDEO:
        return R.drawable.ic_movie_white_24dp;
      // Any type not listed above gets the generic file icon.
      default:
        return R.drawable.ic_file_white_24dp;
    }
  }

  public int getColor(FileProxy file) {
    return getColor(file.getFileType());
  }

  /**
   * Values are ARGB with a full-alpha ff top byte. Unlike the icons, archive formats each get
   * their own color, except ZIP and SEVENZIP, which share one.
   */
  public int getColor(FileType fileType) {
    switch (fileType) {
      case APK:
        return 0xffa4c639;
      case AUDIO:
        return 0xfff44336;
      case BITMAP:
      case CAMERA:
      case VECTOR:
        return 0xff53a857;
      case ARCHIVE:
        return 0xffa1887f;
      case JAR:
        return 0xff3e2723;
      case RAR:
        return 0xff795548;
      case TAR:
        return 0xff5d4037;
      case ZIP:
      case SEVENZIP:
        return 0xff2c3e50;
      case DATABASE:
        return 0xff00796b;
      case DOCUMENT:
        return 0xffffa000;
      case FOLDER:
        // This is read from the current theme on every call, so folder colors follow theme changes
        // instead of staying fixed.
        return AppTheme.get().getFolderColor();
      case FONT:
        return 0xffafb42b;
      case SHELL:
      case SOURCE:
        return 0xff4183c4;
      case SPREADSHEET:
        return 0xff217346;
      case MSEXCEL:
        return 0xff008a00;
      case MSPOWERPOINT:
        return 0xffdb5a26;
      case MSWORD:
        return 0xff2a3281;
      case PDF:
        return 0xffea4c3a;
      case SVG:
      case WEB:
        return 0xff455a64;
      case SYS:
        return 0xff34495e;
      case TEXT:
        return 0xff0788ff;
      case VIDEO:
        return 0xffbb0000;
      default:
        return 0xff7f8c8d;
    }
  }

  protected Drawable getDrawable(int iconResId) {
    // Uses the application-wide context from AppContext, so no Context parameter is needed.
    return ContextCompat.getDrawable(AppContext.getContext(), iconResId);
  }

}
