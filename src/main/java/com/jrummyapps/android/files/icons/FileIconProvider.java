/*
 * Contract for returning the icon drawable shown for a file.
 */
package com.jrummyapps.android.files.icons;

import android.graphics.drawable.Drawable;

import com.jrummyapps.android.files.FileProxy;

public interface FileIconProvider {

  Drawable getIcon(FileProxy file);

}
