/*
 * Holds SQL selection text and its ? arguments; args is null for rowid matches.
 */
package com.jrummyapps.android.database;

public class WhereClause {
  public String clause;
  public String[] args;
}
