/*
 * Provides the single shared schema for a database file named downloads.db at version 1. Creating
 * its helper registers a DownloadDao entity and opens the helper against the application context.
 */
package com.jrummyapps.android.downloader;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.database.DatabaseSchema;
import com.jrummyapps.android.database.SchemaOpenHelper;

public class DownloadDatabase extends DatabaseSchema {

  public static final DownloadDatabase INSTANCE = new DownloadDatabase();

  private DownloadDatabase() {
  }

  @Override
  public String getName() {
    return "downloads.db";
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  protected SchemaOpenHelper createHelper() {
    addEntity(new DownloadDao());
    return new SchemaOpenHelper(AppContext.getContext(), this);
  }
}
