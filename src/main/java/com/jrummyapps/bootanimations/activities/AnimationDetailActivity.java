/*
 * Builds the detail screen of one boot animation and shows a looping preview of it. onCreate asks
 * the subclass for the animation. On failure it shows an error and stops. Otherwise it plays the
 * zip when that file exists, or starts GifPreviewTask, which fetches a GIF off the main thread and
 * steps through its frames on the preview view. onActivityResult installs the animation when the
 * install confirmation comes back accepted.
 */
package com.jrummyapps.bootanimations.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.theme.activity.BaseActivity;
import com.jrummyapps.android.util.HttpRequests;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.bootanimations.exceptions.BootAnimationException;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.BootAnimationInstaller;
import com.jrummyapps.bootanimations.widget.BootAnimationPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;
import pl.droidsonroids.gif.GifDrawable;

/**
 * Loads one boot animation, shows it playing (its zip when that is on disk, else the catalog's GIF
 * of it), and installs it when the install confirmation comes back with RESULT_OK. A failed load
 * shows an error instead, sets loadFailed and leaves bootAnimation null.
 */
public abstract class AnimationDetailActivity extends BaseActivity {

  /**
   * Intent extra key, prefixed with this class's name so it cannot clash with other extras the
   * activity receives.
   */
  public static final String EXTRA_ANIMATION = AnimationDetailActivity.class.getName() + ".ANIMATION";

  /**
   * The only request code onActivityResult acts on; a result arriving with any other code is
   * passed to the superclass and otherwise ignored.
   */
  protected static final int REQUEST_CONFIRM_INSTALL = 41;

  protected BootAnimation bootAnimation;
  /**
   * Set only in the catch block of onCreate, which returns before any preview is started, so a
   * true value means bootAnimation stayed null.
   */
  protected boolean loadFailed;

  /**
   * Supplies the animation to show, from the intent or the saved state; throwing sends onCreate
   * down the error path instead of the preview.
   */
  protected abstract BootAnimation loadBootAnimation(Bundle savedInstanceState) throws BootAnimationException;

  /**
   * The layout must contain an R.id.error TextView and an R.id.preview ViewGroup, because onCreate
   * looks up both by id.
   */
  protected abstract int getLayoutResId();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The content view is set before loading so that the error path can already find the error and
    // preview views.
    setContentView(getLayoutResId());
    try {
      bootAnimation = loadBootAnimation(savedInstanceState);
    } catch (BootAnimationException e) {
      Log.w("BootAnimations", "Failed to load the boot animation", e);
      loadFailed = true;
      TextView error = findView(R.id.error);
      error.setText(R.string.error_occurred);
      error.setVisibility(View.VISIBLE);
      findView(R.id.preview).setVisibility(View.GONE);
      return;
    }
    // A zip already on disk plays directly; the GIF route is the fallback for animations not yet
    // downloaded.
    LocalFile zip = bootAnimation.getZip();
    if (zip.exists()) {
      try {
        BootAnimationPlayer player = new BootAnimationPlayer(this);
        // Opening the ZipFile can throw; the catch below only logs it, leaving the preview empty,
        // and does not set loadFailed.
        player.setZipFile(new ZipFile(zip));
        ViewGroup preview = findView(R.id.preview);
        preview.addView(player, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        player.start();
      } catch (Exception e) {
        Log.w("BootAnimations", "Failed to play " + zip, e);
      }
    } else {
      // THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of queuing behind other
      // AsyncTasks on the default serial executor.
      new GifPreviewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bootAnimation);
    }
  }

  /**
   * Fetches the animation as a GIF unless it is already on disk, and plays its frames in the
   * preview, each for its own duration. A failed fetch or play leaves the preview empty.
   */
  private class GifPreviewTask extends AsyncTask<BootAnimation, Void, GifDrawable> {

    @Override
    protected GifDrawable doInBackground(BootAnimation... animations) {
      LocalFile gif = animations[0].getGif();
      try {
        // A GIF already on disk is decoded directly, so it is downloaded at most once.
        if (!gif.exists()) {
          Response response = HttpRequests.execute(new Request.Builder().url(animations[0].getGifUrl()).build());
          if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " for " + animations[0].getGifUrl());
          }
          // The body is written to a ".download" sibling and only renamed to the real name once
          // the copy finishes, so an interrupted copy never passes the exists() check above on a
          // later run.
          LocalFile part = new LocalFile(gif.getAbsolutePath() + ".download");
          part.getParentFile().mkdirs();
          try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
            IoUtils.copy(in, out);
          }
          part.renameTo(gif);
        }
        // Runs on the background thread; a null result, from any IOException above, tells
        // onPostExecute to add nothing.
        return new GifDrawable(gif);
      } catch (IOException e) {
        Log.w("BootAnimations", "Failed to fetch or play " + gif, e);
        return null;
      }
    }

    @Override
    protected void onPostExecute(final GifDrawable drawable) {
      if (drawable == null) {
        return;
      }
      final ImageView player = new ImageView(AnimationDetailActivity.this);
      ViewGroup preview = findView(R.id.preview);
      preview.addView(player, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Each run shows one frame and posts itself again, so the animation loops for as long as the
      // view's message queue keeps running.
      player.post(new Runnable() {
        int frame;

        @Override
        public void run() {
          player.setImageBitmap(drawable.seekToFrameAndGet(frame));
          // The delay is this frame's own duration, so GIFs with uneven frame timing keep their
          // pacing.
          player.postDelayed(this, drawable.getFrameDuration(frame));
          // Wraps to frame 0 after the last one; with 3 frames the index goes 0, 1, 2, 0, …
          frame = (frame + 1) % drawable.getNumberOfFrames();
        }
      });
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CONFIRM_INSTALL && resultCode == Activity.RESULT_OK) {
      BootAnimation animation = data.getParcelableExtra(ConfirmInstallActivity.EXTRA_BOOT_ANIMATION);
      // Defaults to no backup when the confirmation left the flag out.
      boolean backup = data.getBooleanExtra(ConfirmInstallActivity.EXTRA_BACKUP_BOOT_ANIMATION, false);
      BootAnimationInstaller.install(this, animation, backup);
    }
  }
}
