package com.jrummyapps.android.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Off in the manifest; the {@link Downloader} turns it on while a download that resumes on boot is
 * active, so unfinished downloads start again after a reboot.
 */
public class DownloadBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      context.startService(new Intent(context, Downloader.class).putExtra("resume_downloads", true));
    }
  }
}
