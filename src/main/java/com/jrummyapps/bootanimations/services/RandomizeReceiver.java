package com.jrummyapps.bootanimations.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jrummyapps.android.prefs.Settings;

/**
 * Starts {@link RandomizeService} when the device has booted and the "random boot animation"
 * setting is on.
 */
public class RandomizeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Settings.getInstance().getBoolean("bootanimation_randomize", false)) {
      context.startService(new Intent(context, RandomizeService.class));
    }
  }
}
