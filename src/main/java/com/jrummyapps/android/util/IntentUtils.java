package com.jrummyapps.android.util;

import android.content.Intent;
import android.net.Uri;

import com.jrummyapps.android.app.AppContext;

public class IntentUtils {

  /**
   * Returns an intent that opens the app's page in the Play Store, or on the Play Store website when no market app is
   * installed.
   */
  public static Intent getPlayStoreIntent(String packageName) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    if (intent.resolveActivity(AppContext.getContext().getPackageManager()) == null) {
      intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }
}
