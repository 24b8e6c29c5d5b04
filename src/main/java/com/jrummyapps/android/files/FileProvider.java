/*
 * Serves files through the support-library FileProvider but rebuilds each query result as an
 * in-memory MatrixCursor that includes MediaStore's DATA column, appending it when the underlying
 * result lacks it. Rows are copied as strings, and the source cursor is closed before the copy is
 * returned.
 */
package com.jrummyapps.android.files;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.Logger;

import java.util.Arrays;

/**
 * {@link android.support.v4.content.FileProvider} whose query results always contain the
 * {@link MediaStore.MediaColumns#DATA} column, as a workaround.
 */
public class FileProvider extends android.support.v4.content.FileProvider {

  /**
   * Computed once, when the class is first loaded, from the package name that AppContext supplies.
   */
  public static final String AUTHORITY = AppContext.getContext().getPackageName() + ".fileprovider";

  /**
   * Returns a new array where {@link MediaStore.MediaColumns#DATA} column is in array if it wasn't present before.
   */
  private String[] ensureDataColumn(String[] columnNames) {
    boolean dataColumnInProjection = false;
    // The search stops at the first DATA match; if there is none, DATA is appended last so the
    // existing columns keep their indexes.
    for (String column : columnNames) {
      if (MediaStore.MediaColumns.DATA.equals(column)) {
        dataColumnInProjection = true;
        break;
      }
    }
    if (!dataColumnInProjection) {
      String[] newProjection = Arrays.copyOf(columnNames, columnNames.length + 1);
      newProjection[columnNames.length] = MediaStore.MediaColumns.DATA;
      columnNames = newProjection;
    }
    return columnNames;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
    if (cursor == null) {
      Logger.warn("Not able to apply workaround, super.query(...) returned null");
      return null;
    }
    String[] columnNames = cursor.getColumnNames();
    String[] newColumnNames = ensureDataColumn(columnNames);
    MatrixCursor matrixCursor = new MatrixCursor(newColumnNames, cursor.getCount());
    if (cursor.moveToFirst()) {
      do {
        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
        // Only the original columns are copied, by index and as strings; an appended DATA column
        // gets no value in this loop and stays null.
        for (int i = 0; i < columnNames.length; i++) {
          rowBuilder.add(cursor.getString(i));
        }
      } while (cursor.moveToNext());
    }
    // The source cursor is closed here, so the caller holds only the returned copy.
    cursor.close();
    return matrixCursor;
  }
}
