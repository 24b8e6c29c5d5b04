/*
 * Dialog-styled confirmation step, started for a result, before a boot animation is installed.
 * onCreate shows a message from BootAnimationUtils and presets the backup checkbox from its
 * shouldBackup setting. install finishes with RESULT_OK plus the checkbox value and the animation
 * it was given; dismiss finishes with RESULT_CANCELED and no data.
 */
package com.jrummyapps.bootanimations.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.theme.activity.BaseActivity;
import com.jrummyapps.android.transitions.DialogTransitions;
import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;
import com.jrummyapps.bootanimations.utils.PremiumManager;

import org.greenrobot.eventbus.EventBus;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConfirmInstallActivity extends BaseActivity {

  /**
   * EXTRA_BOOT_ANIMATION is read from the incoming intent and also written back into the result;
   * EXTRA_BACKUP_BOOT_ANIMATION carries only the checkbox value.
   */
  public static final String EXTRA_BOOT_ANIMATION = ConfirmInstallActivity.class.getName() + ".BOOT_ANIMATION";
  public static final String EXTRA_BACKUP_BOOT_ANIMATION = ConfirmInstallActivity.class.getName() + ".BACKUP_BOOT_ANIMATION";

  @Override
  public int getThemeResource() {
    // The dark base theme gets the dark dialog style; any other base theme falls back to the light
    // one.
    switch (getAppTheme().getBaseTheme()) {
      case DARK: return R.style.Radiant_Dark_NoActionBar_MaterialDialog;
      default: return R.style.Radiant_Light_NoActionBar_MaterialDialog;
    }
  }

  public void dismiss(View view) {
    setResult(Activity.RESULT_CANCELED);
    finishAfterTransition();
  }

  public void install(View view) {
    CheckBox checkBox = findView(R.id.checkbox);
    Intent data = new Intent();
    data.putExtra(EXTRA_BACKUP_BOOT_ANIMATION, checkBox.isChecked());
    // The cast selects the putExtra(String, Parcelable) overload, so the animation received from
    // the caller goes back unchanged alongside the checkbox choice.
    data.putExtra(EXTRA_BOOT_ANIMATION,
        (Parcelable) getIntent().getParcelableExtra(EXTRA_BOOT_ANIMATION));
    setResult(Activity.RESULT_OK, data);
    finishAfterTransition();
    // A PremiumManager.Features event is posted after the result is set and the closing transition
    // has started.
    EventBus.getDefault().post(new PremiumManager.Features());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bootani__activity_confirm_install);
    DialogTransitions.setup(this, findViewById(R.id.container), DisplayUtils.dpToPx(2.0F));
    TextView message = findView(android.R.id.message);
    CheckBox checkBox = findView(R.id.checkbox);
    checkBox.setChecked(BootAnimationUtils.shouldBackup());
    message.setText(BootAnimationUtils.getConfirmMessageRes());
  }
}
