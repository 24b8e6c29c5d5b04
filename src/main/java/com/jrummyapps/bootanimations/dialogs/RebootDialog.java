/*
 * Lets the user pick one of four power actions from a single-choice list and runs the chosen one
 * on a new thread after OK, showing a progress dialog meanwhile.
 */
package com.jrummyapps.bootanimations.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.roottools.commands.PowerAction;

public class RebootDialog extends DialogFragment {

  /**
   * Index into the choice list; 0 matches the item the list shows as checked at first.
   */
  int selectedOption;

  void rebootDevice() {
    // The progress dialog is shown on the calling main thread before the worker starts.
    ProgressDialog.show(getActivity(), null, getString(R.string.please_wait));
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // The worker waits 750 ms before acting; an interrupt only ends the wait early, and the
          // action still runs.
          Thread.sleep(750);
        } catch (InterruptedException ignored) { }
        // Cases follow the order of the list items: 0 reboot, 1 soft reboot (zygote restart), 2
        // recovery, 3 bootloader. Any other value does nothing.
        switch (selectedOption) {
          case 0:
            PowerAction.REBOOT_SYSTEM.start();
            break;
          case 1:
            PowerAction.RESTART_ZYGOTE.start();
            break;
          case 2:
            PowerAction.REBOOT_RECOVERY.start();
            break;
          case 3:
            PowerAction.REBOOT_BOOTLOADER.start();
            break;
        }
      }
    }).start();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.reboot)
        .setSingleChoiceItems(new String[]{getString(R.string.reboot), getString(R.string.soft_reboot), getString(R.string.recovery), getString(R.string.bootloader)}, 0, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only records the choice; nothing runs until OK is pressed.
            selectedOption = which;
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            rebootDevice();
          }
        })
        .create();
  }

}
