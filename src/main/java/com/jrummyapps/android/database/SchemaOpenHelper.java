/*
 * Opens the database under the schema's name and version, and hands creation and upgrades to each
 * DAO the schema has registered.
 */
package com.jrummyapps.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SchemaOpenHelper extends SQLiteOpenHelper {

  private final DatabaseSchema schema;

  public SchemaOpenHelper(Context context, DatabaseSchema schema) {
    super(context, schema.getName(), null, schema.getVersion());
    this.schema = schema;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs on first creation of the database file, so every DAO added before that first open gets
    // its table.
    for (EntityDao entityDao : schema.entities.values()) {
      entityDao.onCreateTable(db);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    for (EntityDao entityDao : schema.entities.values()) {
      entityDao.onUpgradeTable(db, oldVersion, newVersion);
    }
  }
}
