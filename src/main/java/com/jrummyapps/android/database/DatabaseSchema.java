/*
 * Keeps a database's table DAOs keyed by table name and builds the open helper once, during
 * construction, through the subclass's createHelper.
 */
package com.jrummyapps.android.database;

import java.util.HashMap;
import java.util.Map;

public abstract class DatabaseSchema {

  protected final Map<String, EntityDao> entities = new HashMap<String, EntityDao>();
  protected final SchemaOpenHelper helper;

  public DatabaseSchema() {
    helper = createHelper();
  }

  @SuppressWarnings("unchecked")
  public <T extends EntityDao> T getEntity(String name) {
    return (T) entities.get(name);
  }

  public abstract String getName();

  public void addEntity(EntityDao table) {
    // A second DAO with the same table name replaces the earlier one.
    entities.put(table.getTableName(), table);
  }

  public abstract int getVersion();

  protected abstract SchemaOpenHelper createHelper();

  public SchemaOpenHelper getHelper() {
    return helper;
  }
}
