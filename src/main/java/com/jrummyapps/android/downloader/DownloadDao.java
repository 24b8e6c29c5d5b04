/*
 * Maps Download objects to and from rows of a SQLite table named "downloads", using the database
 * helper held by DownloadDatabase.INSTANCE. The EntityDao base class calls the overridden hooks:
 * table name and schema, readable and writable databases, cursor-to-entity conversion,
 * entity-to-values conversion and the row selection. Reading a row is handed to the Download
 * constructor that takes a Cursor. Writing turns each Download field into a named column. Rows are
 * matched by URL.
 */
package com.jrummyapps.android.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jrummyapps.android.database.Entity;
import com.jrummyapps.android.database.EntityDao;
import com.jrummyapps.android.database.WhereClause;

/**
 * A {@link EntityDao} used to access the download database.
 */
public class DownloadDao extends EntityDao {

  @Override
  public String getTableName() {
    return "downloads";
  }

  @Override
  protected void onCreateTable(SQLiteDatabase db) {
    // Columns are declared by name only, with no types, so SQLite stores each value in whatever
    // form it is put. Column order here does not have to match toContentValues, because values are
    // put by column name.
    db.execSQL(String.format("CREATE TABLE %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
        getTableName(),
        "ID",
        "URL",
        "FILENAME",
        "NAME",
        "DESTINATION_TEMP",
        "DESTINATION_FILE",
        "MD5SUM",
        "REDOWNLOAD",
        "RESUME_ON_BOOT",
        "CONNECTION_TIMEOUT",
        "READ_TIMEOUT",
        "MAX_RETRIES",
        "BUFFER_SIZE",
        "CONTENT_LENGTH",
        "START_TIME",
        "END_TIME",
        "CANCELLED",
        "ERROR_CODE",
        "STATUS",
        "NOTIFICATION_VISIBILITY"
    ));
  }

  @Override
  protected void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {}

  @Override
  public SQLiteDatabase getReadableDatabase() {
    return DownloadDatabase.INSTANCE.getHelper().getReadableDatabase();
  }

  @Override
  public SQLiteDatabase getWritableDatabase() {
    return DownloadDatabase.INSTANCE.getHelper().getWritableDatabase();
  }

  @Override
  public Entity fromCursor(Cursor cursor) {
    return toDownload(cursor);
  }

  public Download toDownload(Cursor cursor) {
    return new Download(cursor);
  }

  @Override
  public ContentValues toContentValues(Entity entity) {
    // The cast assumes the base class only passes Download instances; any other Entity throws
    // ClassCastException.
    return toContentValues((Download) entity);
  }

  /**
   * Booleans are stored as 1 or 0, files as absolute paths and the URL as its string form, so url,
   * tempFile and destinationFile must all be set before this is called.
   */
  public ContentValues toContentValues(Download download) {
    ContentValues cv = new ContentValues();
    cv.put("ID", download.downloadId);
    cv.put("NAME", download.name);
    cv.put("URL", download.url.toString());
    cv.put("FILENAME", download.fileName);
    cv.put("NAME", download.name);
    cv.put("DESTINATION_TEMP", download.tempFile.getAbsolutePath());
    cv.put("DESTINATION_FILE", download.destinationFile.getAbsolutePath());
    cv.put("MD5SUM", download.md5Sum);
    cv.put("REDOWNLOAD", download.redownload ? 1 : 0);
    cv.put("CONNECTION_TIMEOUT", download.connectionTimeout);
    cv.put("READ_TIMEOUT", download.readTimeout);
    cv.put("MAX_RETRIES", download.maxRetries);
    cv.put("BUFFER_SIZE", download.bufferSize);
    cv.put("CONTENT_LENGTH", download.totalBytes);
    cv.put("START_TIME", download.startTime);
    cv.put("END_TIME", download.endTime);
    cv.put("CANCELLED", download.cancelled ? 1 : 0);
    cv.put("RESUME_ON_BOOT", download.resumeOnBoot ? 1 : 0);
    cv.put("ERROR_CODE", download.errorCode);
    cv.put("STATUS", download.status);
    cv.put("NOTIFICATION_VISIBILITY", download.notificationVisibility);
    return cv;
  }

  @Override
  protected WhereClause getWhereClause(Entity entity) {
    // The cast has the same Download-only assumption as toContentValues.
    return createSelection((Download) entity);
  }

  /**
   * A row is identified by its URL text, not by ID, so two downloads of the same URL select the
   * same rows.
   */
  protected WhereClause createSelection(Download entity) {
    WhereClause where = new WhereClause();
    where.clause = "URL=?";
    where.args = new String[]{entity.url.toString()};
    return where;
  }
}
