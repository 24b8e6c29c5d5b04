/*
 * Generic data access for one SQLite table. Subclasses map entities to and from ContentValues and
 * cursors and supply the databases, while this class does lookup, insert and update. Rows are
 * matched by rowid or by equality over an entity's non-empty values, as built in getWhereClause.
 * insert runs query first to skip duplicates. Successful writes post a TableChangedEvent unless
 * notification is turned off.
 */
package com.jrummyapps.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityDao<T extends Entity> {

  public abstract String getTableName();

  public abstract T fromCursor(Cursor cursor);

  public abstract ContentValues toContentValues(T entity);

  protected abstract void onCreateTable(SQLiteDatabase db);

  protected abstract void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);

  public abstract SQLiteDatabase getReadableDatabase();

  public abstract SQLiteDatabase getWritableDatabase();

  /**
   * Strips null values, empty strings and Integer or Long zeros so they take no part in matching,
   * while other types, including zero doubles, stay. Keys are copied first because removing from
   * the live key set while iterating it would throw.
   */
  private void removeEmptyValues(ContentValues contentValues) {
    List<String> keysList = new ArrayList<String>();
    keysList.addAll(contentValues.keySet());
    for (String key : keysList) {
      Object value = contentValues.get(key);
      if (value == null) {
        contentValues.remove(key);
      } else if (value instanceof String && TextUtils.isEmpty((String) value)) {
        contentValues.remove(key);
      } else if (value instanceof Integer && ((Integer) value) == 0) {
        contentValues.remove(key);
      } else if (value instanceof Long && ((Long) value) == 0L) {
        contentValues.remove(key);
      }
    }
  }

  // Matches by row id when set, otherwise by every non-empty column value.
  protected WhereClause getWhereClause(T entity) {
    WhereClause whereClause = new WhereClause();
    if (entity.getId() > 0) {
      // The id is written into the SQL text, so no bound arguments are needed.
      whereClause.clause = "rowid=" + entity.getId();
      whereClause.args = null;
    } else {
      ContentValues contentValues = toContentValues(entity);
      removeEmptyValues(contentValues);
      StringBuilder selection = new StringBuilder();
      List<String> selectionArgs = new ArrayList<String>();

      int index = 1;
      int size = contentValues.size();
      // Numbers go straight into the SQL text and everything else is bound as a ? argument, in
      // key-set order. For example, {name="a", size=0L, count=3} gives "name=? AND count=3" with
      // args ["a"], because size was stripped.
      for (String key : contentValues.keySet()) {
        Object value = contentValues.get(key);
        selection.append(key).append('=');
        if (value instanceof Number) {
          selection.append(value.toString());
        } else {
          selection.append('?');
          selectionArgs.add(value.toString());
        }
        // index counts terms from 1, so " AND " goes only between terms and never after the last
        // one.
        if (index < size) {
          selection.append(" AND ");
        }
        index++;
      }

      whereClause.clause = selection.toString();
      whereClause.args = selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    return whereClause;
  }

  public long insert(T entity) {
    return insert(entity, true);
  }

  // Does nothing if a matching row already exists.
  public long insert(T entity, boolean notifyChange) {
    // Returns 0 when a match already exists, and -1 when the insert itself fails or throws. The id
    // is set and a change posted only on success.
    long rowId = 0;
    try {
      // The duplicate check uses the same matching as query: by rowid when set, otherwise by
      // non-empty values.
      List<T> queryResult = query(entity);
      if (queryResult.size() > 0) {
        return rowId;
      }

      ContentValues values = toContentValues(entity);
      SQLiteDatabase db = getWritableDatabase();
      rowId = db.insertWithOnConflict(getTableName(), null, values,
                                      SQLiteDatabase.CONFLICT_REPLACE);
      if (rowId <= 0) {
        return rowId;
      }
    } catch (Exception e) {
      return -1;
    }

    entity.withId(rowId);
    if (notifyChange) {
      postChange(getTableName());
    }
    return rowId;
  }

  public boolean update(T entity) {
    return update(entity, true);
  }

  public boolean update(T entity, boolean notifyChange) {
    List<T> entities = new ArrayList<T>();
    entities.add(entity);
    return updateAll(entities, notifyChange);
  }

  /**
   * All updates run in one transaction, and a change is posted for each entity whose update
   * touched a row.
   */
  public boolean updateAll(List<T> entities, boolean notifyChange) {
    SQLiteDatabase db = null;
    boolean updated = false;

    try {
      db = getWritableDatabase();
      db.beginTransaction();

      for (T model : entities) {
        ContentValues values = toContentValues(model);
        WhereClause whereClause = getWhereClause(model);
        int rowsAffected = db
            .updateWithOnConflict(getTableName(), values, whereClause.clause, whereClause.args,
                                  SQLiteDatabase.CONFLICT_REPLACE);
        updated = rowsAffected > 0;

        if (updated && notifyChange) {
          postChange(getTableName());
        }
      }

      // This line is skipped on an exception, so endTransaction in the finally block rolls back
      // every update in the batch.
      db.setTransactionSuccessful();

    } catch (Exception e) {
      return false;
    } finally {
      // db stays null if getWritableDatabase throws, hence the null check.
      if (db != null && db.inTransaction()) {
        db.endTransaction();
      }
    }

    return updated;
  }

  /**
   * query appends " WHERE ..." to this string, so an override must still accept a trailing WHERE
   * clause.
   */
  public String getSelectQuery() {
    return "SELECT * FROM " + getTableName();
  }

  public List<T> queryAll() {
    return query(null);
  }

  /**
   * A null entity selects every row. Any error is printed, and the rows read so far, possibly
   * none, are returned.
   */
  public List<T> query(T entity) {
    Cursor cursor = null;
    List<T> result = new ArrayList<T>();
    try {
      SQLiteDatabase db = getReadableDatabase();
      if (entity == null) {
        cursor = db.rawQuery(getSelectQuery(), null);
      } else {
        WhereClause clause = getWhereClause(entity);
        cursor = db.rawQuery(getSelectQuery() + " WHERE " + clause.clause, clause.args);
      }
      while (cursor.moveToNext()) {
        result.add(fromCursor(cursor));
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Exception ignored) {
        }
      }
    }
    return result;
  }

  /**
   * Subscribers on the default EventBus receive the changed table's name.
   */
  public static void postChange(String table) {
    EventBus.getDefault().post(new TableChangedEvent(table));
  }

}
