/*
 * Event posted by EntityDao.postChange that carries the changed table's name.
 */
package com.jrummyapps.android.database;

public final class TableChangedEvent {

  public final String table;

  public TableChangedEvent(String table) {
    this.table = table;
  }

}
