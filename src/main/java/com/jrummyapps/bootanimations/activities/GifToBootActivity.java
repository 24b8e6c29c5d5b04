/*
 * Dialog that turns a GIF into a boot animation zip. onCreate reads the source file from the
 * intent and decodes it off the main thread with GifDecodeTask. onGifDecoded then either cancels
 * with an error message or fills the directory, filename, fps and delay fields with defaults.
 * create checks those fields and hands them to BootAnimationCreator.start before returning
 * RESULT_OK. The directory button opens DirectoryPicker, whose DirectorySelectedEvent arrives over
 * the EventBus, registered for the activity's lifetime, and replaces the directory field.
 */
package com.jrummyapps.bootanimations.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.animations.Techniques;
import com.jrummyapps.android.directorypicker.DirectoryPicker;
import com.jrummyapps.android.files.IntentFiles;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.UniqueFileNamer;
import com.jrummyapps.android.theme.activity.BaseActivity;
import com.jrummyapps.android.transitions.DialogTransitions;
import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.bootanimations.utils.BootAnimationCreator;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GifToBootActivity extends BaseActivity {

  /**
   * Holds the user-facing error text in a canceled result when the GIF cannot be decoded.
   */
  public static final String EXTRA_ERROR_MESSAGE =
      GifToBootActivity.class.getName() + ".ERROR_MESSAGE";
  private TextInputEditText directoryField;
  private TextInputEditText filenameField;
  private TextInputEditText fpsField;
  private TextInputEditText delayField;
  private CheckBox checkBox;

  /**
   * Set in onCreate before the decode task starts; onGifDecoded and create read it later.
   */
  private LocalFile sourceFile;

  final class GifDecodeTask extends AsyncTask<LocalFile, Void, GifDrawable> {

    @Override
    protected GifDrawable doInBackground(LocalFile... files) {
      try {
        return decodeGif(files);
      } catch (IOException ignored) {
        return null;
      }
    }

    protected GifDrawable decodeGif(LocalFile... files) throws IOException {
      // Only the first file passed to execute is decoded.
      return new GifDrawable(files[0]);
    }

    @Override
    protected void onPostExecute(GifDrawable gif) {
      // onPostExecute runs on the main thread, so onGifDecoded may update the text fields
      // directly.
      applyDecodedGif(gif);
    }

    protected void applyDecodedGif(GifDrawable gif) {
      onGifDecoded(gif);
    }
  }

  void onGifDecoded(GifDrawable gif) {
    if (gif == null) {
      Intent intent = new Intent();
      intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.invalid_gif_message));
      setResult(Activity.RESULT_CANCELED, intent);
      finishAfterTransition();
    } else {
      // Defaults put the output next to the GIF under its base name, so "party.gif" suggests
      // "party.zip".
      String directory = sourceFile.getParent();
      String gifName = FileUtils.getNameWithoutExtension(sourceFile);
      String defaultFilename = gifName + ".zip";

      // UniqueFileNamer returns a file that does not exist yet, so a different name is proposed
      // when the default one is taken.
      File destinationFile = UniqueFileNamer.create(new File(directory, defaultFilename))
          .nextAvailableFile();

      // 30 is kept only when reading the first frame's duration throws; otherwise that duration
      // becomes the default.
      int defaultFps = 30;
      try {
        defaultFps = gif.getFrameDuration(0);
      } catch (Exception e) {
        Crashlytics.logException(e);
      }

      directoryField.setText(directory);
      filenameField.setText(destinationFile.getName());
      fpsField.setText(String.valueOf(defaultFps));
      delayField.setText("0");
    }
  }

  @Override
  public int getThemeResource() {
    switch (getAppTheme().getBaseTheme()) {
      case DARK:
        return R.style.Radiant_Dark_NoActionBar_MaterialDialog;
      default:
        return R.style.Radiant_Light_NoActionBar_MaterialDialog;
    }
  }

  public void create(View view) {

    // The first empty field shakes and stops creation, so all four fields must be filled.
    for (TextInputEditText field : new TextInputEditText[]{directoryField, filenameField, fpsField, delayField}) {
      if (TextUtils.isEmpty(field.getText().toString())) {
        Techniques.SHAKE.playOn(field);
        return;
      }
    }

    // Both values are parsed as ints, so these fields must hold whole numbers.
    int fps = Integer.parseInt(fpsField.getText().toString());
    int delay = Integer.parseInt(delayField.getText().toString());
    String directory = directoryField.getText().toString();
    String filename = filenameField.getText().toString();
    LocalFile destinationFile = new LocalFile(directory, filename);
    boolean fitToScreen = checkBox.isChecked();

    // Creation is only started here; the result is set and the dialog closes without waiting for
    // it to finish.
    BootAnimationCreator.start(this, sourceFile, destinationFile, fps, delay, fitToScreen);
    Intent intent = new Intent();
    setResult(Activity.RESULT_OK, intent);
    finishAfterTransition();
  }

  public void dismiss(View view) {
    setResult(Activity.RESULT_CANCELED);
    finishAfterTransition();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
    setContentView(R.layout.bootani__activity_gif_to_boot);
    DialogTransitions.setup(this, findViewById(R.id.container), DisplayUtils.dpToPx(2.0F));
    ImageButton directoryButton = findView(R.id.button_choose_directory);
    directoryField = findView(R.id.export_directory_edit_text);
    filenameField = findView(R.id.filename_edit_text);
    fpsField = findView(R.id.fps_edit_text);
    delayField = findView(R.id.delay_edit_text);
    checkBox = findView(R.id.checkbox);
    directoryButton.setColorFilter(getAppTheme().getAccentColor(), PorterDuff.Mode.SRC_IN);
    directoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker starts at the external storage root; the chosen folder comes back as a
        // DirectorySelectedEvent, not through onActivityResult.
        DirectoryPicker.show(GifToBootActivity.this, new LocalFile(Environment.getExternalStorageDirectory()), 87);
      }
    });

    sourceFile = IntentFiles.getFileFromIntent(getIntent());
    // The thread pool executor lets the decode run in parallel instead of waiting behind other
    // serial AsyncTasks.
    new GifDecodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceFile);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DirectoryPicker.DirectorySelectedEvent event) {
    // The picked directory's absolute path replaces whatever the field held.
    directoryField.setText(event.directory.absolutePath);
  }
}
