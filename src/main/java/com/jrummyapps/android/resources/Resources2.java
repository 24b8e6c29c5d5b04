/*
 * Holds integer resource identifiers as compile-time constants, with one nested class for drawable
 * ids and another for string ids.
 */
package com.jrummyapps.android.resources;

public final class Resources2 {

  public static final class DrawableIds {

    public static final int temptrack = 2131230722;
  }

  public static final class StringIds {

    public static final int density_bucket = 2131296304;
    public static final int file_copy_suffix = 2131296405;
    public static final int storage_manager_permission_error = 2131296531;
    public static final int storage_manager_permission_message = 2131296532;
    public static final int storage_manager_permission_title = 2131296533;
  }
}
