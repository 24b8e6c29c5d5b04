/*
 * Shows toasts from any thread, using text given directly or taken from a string resource. The
 * display length depends on how long the text is. When the caller is not on the main looper, the
 * toast is posted to AppContext's handler.
 */
package com.jrummyapps.android.util;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.jrummyapps.android.app.AppContext;

public class Toaster {

  public static void showToast(int resId) {
    showFormattedToast(AppContext.getContext(), resId);
  }

  private static void showFormattedToast(Context context, int resId,
      Object... formatArgs) {
    showToastOnUiThread(context, context.getString(resId, formatArgs));
  }

  private static void showToastOnUiThread(final Context context, final CharSequence text) {
    // Text of 35 characters or more gets LENGTH_LONG, so a 40-character message shows long and a
    // 20-character one shows short.
    final int toastDuration = text.length() >= 35 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

    // A call made off the main thread is posted to the handler, and the return stops the toast
    // from also being shown directly here.
    if (Looper.getMainLooper() != Looper.myLooper()) {
      AppContext.getHandler().post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context.getApplicationContext(), text, toastDuration).show();
        }
      });
      return;
    }

    Toast.makeText(context.getApplicationContext(), text, toastDuration).show();
  }

  public static void showToast(CharSequence message) {
    showToastOnUiThread(AppContext.getContext(), message);
  }
}
