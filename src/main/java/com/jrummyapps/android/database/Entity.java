/*
 * Rows expose their id, and EntityDao.insert calls withId with the new row id.
 */
package com.jrummyapps.android.database;

public interface Entity {

  long getId();

  <T extends Entity> T withId(long id);
}
