/*
 * Checks whether the device currently has an active network connection.
 */
package com.jrummyapps.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jrummyapps.android.app.AppContext;

public class NetworkUtils {

  /**
   * Whether the device has a connected network.
   */
  public static boolean isConnected() {
    ConnectivityManager cm =
        (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // A null result means no network is active, and that case reads as not connected.
    return info != null && info.isConnected();
  }
}
