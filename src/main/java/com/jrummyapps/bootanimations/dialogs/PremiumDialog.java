/*
 * Shows an upgrade prompt whose upgrade button posts a PremiumManager.Entitlements event on the
 * default EventBus; cancel only closes it.
 */
package com.jrummyapps.bootanimations.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.bootanimations.utils.PremiumManager;

import org.greenrobot.eventbus.EventBus;

public class PremiumDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.premium)
        .setMessage(R.string.upgrade_to_unlock)
        .setNeutralButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A new event object is posted on each press; what follows is left to whatever
            // subscribes to that type.
            EventBus.getDefault().post(new PremiumManager.Entitlements());
          }
        })
        .create();
  }

}
