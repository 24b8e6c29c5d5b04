/*
 * Loads images for image views through a single enum instance. into shows a cached bitmap at once.
 * Otherwise it clears the view and decodes the image on a background thread, caches it, and posts
 * it to the main thread. There the view's tag, set to the URL, is checked first so a recycled view
 * never shows a stale image. decode downsamples large images and reads bytes either from an entry
 * in a local zip or over HTTP.
 */
package com.jrummyapps.bootanimations.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.BackgroundExecutor;
import com.jrummyapps.android.util.HttpRequests;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads thumbnails off the main thread into image views: "zipentry:&lt;zip&gt;:&lt;entry&gt;" URLs
 * (an image inside a local zip) and http URLs. Decoded bitmaps are kept in a small memory cache.
 */
public enum ZipImageLoader {

  INSTANCE;

  /**
   * Decoding halves the image while the halved width or height would still be at least this many
   * pixels.
   */
  private static final int MAX_SIZE = 512;

  /**
   * The capacity is counted in bytes, 8 MiB, because sizeOf returns each bitmap's pixel memory as
   * row bytes times height.
   */
  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, Bitmap value) {
      return value.getRowBytes() * value.getHeight();
    }
  };

  public ImageRequest load(String url) {
    return new ImageRequest(url);
  }

  public final class ImageRequest {

    private final String url;

    ImageRequest(String url) {
      this.url = url;
    }

    public void into(final ImageView imageView) {
      // The tag is set first, so a later request on the same view replaces it and earlier loads
      // see a mismatch and drop their result.
      imageView.setTag(url);
      Bitmap cached = url == null ? null : cache.get(url);
      if (cached != null) {
        imageView.setImageBitmap(cached);
        return;
      }
      // Cleared so a recycled view does not keep showing the previous row's image while this one
      // loads.
      imageView.setImageDrawable(null);
      if (url == null) {
        return;
      }
      BackgroundExecutor.runInBackground(new Runnable() {
        @Override
        public void run() {
          // A failed decode is neither shown nor cached, so the next into for this URL tries
          // again.
          final Bitmap bitmap = decode(url);
          if (bitmap == null) {
            return;
          }
          // LruCache is thread-safe, so storing from the background thread is allowed.
          cache.put(url, bitmap);
          AppContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
              // the view may have been recycled for another row meanwhile
              if (url.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
              }
            }
          });
        }
      });
    }
  }

  static Bitmap decode(String url) {
    try {
      byte[] bytes = read(url);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // With inJustDecodeBounds this pass only fills outWidth and outHeight; no pixels are
      // allocated.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      options.inSampleSize = 1;
      // Example: a 2000x1000 image gives 2000/2 = 1000 >= 512, so the sample becomes 2; then
      // 2000/4 = 500 and 1000/4 = 250 are both under 512, so decoding at 2 yields about 1000x500.
      while (options.outWidth / (options.inSampleSize * 2) >= MAX_SIZE
          || options.outHeight / (options.inSampleSize * 2) >= MAX_SIZE) {
        options.inSampleSize *= 2;
      }
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    } catch (Exception e) {
      // Any failure, such as a missing file or entry, an HTTP error or undecodable bytes, is
      // logged and gives null.
      Logger.warn("Could not load image " + url, e);
      return null;
    }
  }

  private static byte[] read(String url) throws IOException {
    if (url.startsWith("zipentry:")) {
      // zipentry:<zip path>:<entry name>; the entry name holds no colon, the path may
      int split = url.lastIndexOf(':');
      // Example: "zipentry:/sdcard/a.zip:part0/001.png" opens /sdcard/a.zip and reads entry
      // part0/001.png.
      ZipFile zipFile = new ZipFile(url.substring("zipentry:".length(), split));
      try {
        return toBytes(zipFile.getInputStream(zipFile.getEntry(url.substring(split + 1))));
      } finally {
        zipFile.close();
      }
    }
    // Anything not prefixed zipentry: is fetched as an HTTP request, and a non-success status
    // becomes an IOException.
    Response response = HttpRequests.execute(new Request.Builder().url(url).build());
    try {
      if (!response.isSuccessful()) {
        throw new IOException("HTTP " + response.code() + " for " + url);
      }
      return response.body().bytes();
    } finally {
      // The response is closed on success and on failure alike.
      response.close();
    }
  }

  private static byte[] toBytes(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IoUtils.copy(in, out);
      return out.toByteArray();
    } finally {
      // The stream is closed even if copying throws.
      IoUtils.closeQuietly(in);
    }
  }
}
