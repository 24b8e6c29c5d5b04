/*
 * An ImageView that plays a boot animation zip. setZipFile parses the zip's description and
 * decodes the first frame; start then runs a ticker that, every frameDelay milliseconds, decodes
 * the next frame into one of two bitmap slots and posts a display of it. Parts repeat according to
 * their loop counts and the sequence wraps around forever. Detaching stops the ticker and closes
 * the zip.
 */
package com.jrummyapps.bootanimations.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;

import com.jrummyapps.bootanimations.exceptions.BootAnimationException;
import com.jrummyapps.bootanimations.models.BootAnimationDesc;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class BootAnimationPlayer extends ImageView {

  private BootAnimationDesc animation;
  private ZipFile zipFile;

  private int partIndex;
  private int frameIndex;
  private int loopsRemaining;
  private int bitmapSlot;

  private Bitmap[] frameBitmaps = new Bitmap[2];

  Integer backgroundColor;
  int displayIndex;
  int frameDelay;

  private boolean playing = false;

  public BootAnimationPlayer(Context context) {
    super(context);
  }

  public void start() {
    playing = true;
    post(frameTicker);
  }

  Runnable frameTicker = new Runnable() {
    @Override
    public void run() {
      if (playing) {
        // Rescheduling first keeps the period near frameDelay; the display is posted, so it runs
        // after this tick has decoded into the slot that displayIndex now names.
        postDelayed(frameTicker, frameDelay);
        post(frameDisplayer);
        displayIndex = (displayIndex + 1) % frameBitmaps.length;

        decodeNextFrame();
      }
    }
  };

  Runnable frameDisplayer = new Runnable() {
    @Override
    public void run() {
      Bitmap bitmap = frameBitmaps[displayIndex];

      if (backgroundColor == null && bitmap != null) {
        try {
          backgroundColor = bitmap.getPixel(0, 0);
          setBackgroundColor(backgroundColor);
        } catch (IllegalArgumentException ignored) {
        }
      }

      setImageBitmap(bitmap);
    }
  };

  void decodeNextFrame() {

    BitmapFactory.Options opts = new BitmapFactory.Options();
    // Reusing the slot's old bitmap avoids an allocation per frame; inBitmap needs a mutable
    // bitmap, and RGB_565 halves memory compared with ARGB_8888.
    opts.inBitmap = frameBitmaps[bitmapSlot];

    opts.inPreferredConfig = Bitmap.Config.RGB_565;

    opts.inMutable = true;

    BootAnimationDesc.Frame framePart = animation.frames[partIndex];

    try (InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(framePart.files.get(frameIndex++)))) {
      frameBitmaps[bitmapSlot] = BitmapFactory.decodeStream(inputStream, null, opts);
    } catch (Exception e) {
      Log.w("BootAnimationPlayer", "Unable to get next frame", e);
    }

    bitmapSlot = (bitmapSlot + 1) % frameBitmaps.length;

    if (frameIndex >= framePart.files.size()) {
      // End of animation piece
      if (loopsRemaining <= 0 || --loopsRemaining > 0) {
        frameIndex = 0;
      } else {
        // advance to the next part
        if (++partIndex >= animation.frames.length) {
          partIndex = 0; // loop forever
        }
        frameIndex = 0;

        loopsRemaining = animation.frames[partIndex].loops;
        if (loopsRemaining == 0 && partIndex < animation.frames.length - 1) {
          // play an endless part that is not the last one only twice
          loopsRemaining = 2;
        }
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    playing = false;
    removeCallbacks(frameTicker);

    if (zipFile != null) {
      try {
        zipFile.close();
      } catch (IOException ignored) {
      }
    }
  }

  public void setZipFile(ZipFile zipFile) throws BootAnimationException {
    this.zipFile = zipFile;
    animation = BootAnimationDesc.parse(zipFile);
    partIndex = 0;
    BootAnimationDesc.Frame framePart = animation.frames[partIndex];

    // An existing color is kept; an unparsable color leaves it null, so the top-left pixel of the
    // first displayed frame supplies it instead.
    if (backgroundColor == null) {
      try {
        backgroundColor = Color.parseColor(framePart.color);
        setBackgroundColor(backgroundColor);
      } catch (Exception ignored) {
      }
    }

    loopsRemaining = framePart.loops;
    // Integer division: 30 fps gives a 33 ms delay.
    frameDelay = (1000 / animation.fps);

    decodeNextFrame();
  }

}
