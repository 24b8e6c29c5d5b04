/*
 * Turns a GIF file into a boot animation zip through a dialog. onCreateDialog reads the file from
 * the arguments. onStart finds the input views, registers on the EventBus and starts a background
 * decode. When decoding ends, onGifLoaded either rejects the file or fills in a directory, a free
 * zip name, an fps and a delay. OK passes the typed values to BootAnimationCreator. While the
 * dialog is started, a directory chosen in DirectoryPicker replaces the export directory text.
 */
package com.jrummyapps.bootanimations.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.animations.Techniques;
import com.jrummyapps.android.directorypicker.DirectoryPicker;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.UniqueFileNamer;
import com.jrummyapps.android.theme.AppTheme;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.Toaster;
import com.jrummyapps.bootanimations.utils.BootAnimationCreator;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;

public class GifToBootDialog extends DialogFragment {

  private LocalFile file;
  /**
   * Set once and kept, so later onStart calls do not decode again.
   */
  private GifDecodeTask decodeTask;

  private TextInputEditText exportDirectoryEdit;
  private TextInputEditText filenameEdit;
  private TextInputEditText fpsEdit;
  private TextInputEditText delayEdit;
  private CheckBox checkBox;

  /**
   * Unchecked cast to whatever type the caller assigns. It needs the dialog to exist, so it is
   * only called from onStart.
   */
  private <T extends View> T findView(int id) {
    return (T) getDialog().findViewById(id);
  }

  public static void show(Activity activity, LocalFile file) {
    GifToBootDialog dialog = new GifToBootDialog();
    Bundle args = new Bundle();
    // This key must match the one onCreateDialog reads back.
    args.putParcelable("com.jrummyapps.FILE", file);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "GifToBootDialog");
  }

  /**
   * Runs on the main thread after the decode. The edit fields are already assigned because onStart
   * finds them before starting the task.
   */
  void onGifLoaded(GifDrawable gifDrawable) {
    if (gifDrawable == null) {
      Toaster.showToast(R.string.invalid_gif_message);
      // A null drawable means decoding failed, so the user sees a toast and the dialog closes.
      dismiss();
    } else {
      String directory = file.getParent();
      String name = FileUtils.getNameWithoutExtension(file);
      // Proposes a name like "intro.zip" for "intro.gif" in the same folder. UniqueFileNamer picks
      // a free variant if that file exists.
      File outputFile = UniqueFileNamer.create(new File(directory, name + ".zip")).nextAvailableFile();
      int fps = 30;
      try {
        // The fps field takes the value returned for frame 0. The default 30 remains only if this
        // call throws, and the exception is logged to Crashlytics.
        fps = gifDrawable.getFrameDuration(0);
      } catch (Exception e) {
        Crashlytics.logException(e);
      }
      exportDirectoryEdit.setText(directory);
      filenameEdit.setText(outputFile.getName());
      fpsEdit.setText(String.valueOf(fps));
      delayEdit.setText("0");
    }
  }

  public void create() {
    TextInputEditText[] editTexts = new TextInputEditText[]{exportDirectoryEdit, filenameEdit, fpsEdit, delayEdit};
    // Checks the fields in order and shakes only the first empty one, then creates nothing.
    for (TextInputEditText editText : editTexts) {
      if (TextUtils.isEmpty(editText.getText().toString())) {
        Techniques.SHAKE.playOn(editText);
        return;
      }
    }

    // Both values are parsed as plain integers from the field text.
    int fps = Integer.parseInt(fpsEdit.getText().toString());
    int delay = Integer.parseInt(delayEdit.getText().toString());

    String directory = exportDirectoryEdit.getText().toString();
    String filename = filenameEdit.getText().toString();
    LocalFile exportFile = new LocalFile(directory, filename);

    boolean fitToScreen = checkBox.isChecked();

    BootAnimationCreator.start(getActivity(), file, exportFile, fps, delay, fitToScreen);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    file = getArguments().getParcelable("com.jrummyapps.FILE");
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.gif_to_boot_animation)
        .setView(R.layout.bootani__dialog_gif_to_boot)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            create();
          }
        })
        .create();
  }

  /**
   * Delivered on the main thread, and only between the register in onStart and the unregister in
   * onStop.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DirectoryPicker.DirectorySelectedEvent event) {
    exportDirectoryEdit.setText(event.directory.absolutePath);
  }

  @Override
  public void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
    final ImageButton button = findView(R.id.button_choose_directory);
    exportDirectoryEdit = findView(R.id.export_directory_edit_text);
    filenameEdit = findView(R.id.filename_edit_text);
    fpsEdit = findView(R.id.fps_edit_text);
    delayEdit = findView(R.id.delay_edit_text);
    checkBox = findView(R.id.checkbox);

    button.setColorFilter(AppTheme.get(getActivity()).getPrimaryTextColor(), PorterDuff.Mode.SRC_IN);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker opens at the external storage root.
        DirectoryPicker.show(getActivity(), new LocalFile(Environment.getExternalStorageDirectory()), 87);
      }
    });

    // The pool executor runs the decode without queueing it behind other AsyncTasks on the default
    // serial executor. It runs on the first start only, so a later start keeps what the user typed.
    if (decodeTask == null) {
      decodeTask = new GifDecodeTask();
      decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Decodes on a worker thread and hands the result back on the main thread through onPostExecute.
   */
  final class GifDecodeTask extends AsyncTask<LocalFile, Void, GifDrawable> {
    @Override
    protected GifDrawable doInBackground(LocalFile... files) {
      return decodeGif(files);
    }

    @Override
    protected void onPostExecute(GifDrawable gifDrawable) {
      applyGif(gifDrawable);
    }

    protected void applyGif(GifDrawable gifDrawable) {
      onGifLoaded(gifDrawable);
    }

    /**
     * Only the first file is decoded. An IOException yields null, which onGifLoaded treats as an
     * invalid GIF.
     */
    protected GifDrawable decodeGif(LocalFile... files) {
      try {
        return new GifDrawable(files[0]);
      } catch (IOException ignored) { }
      return null;
    }
  }

}
