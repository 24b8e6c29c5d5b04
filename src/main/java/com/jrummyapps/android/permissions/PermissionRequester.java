/*
 * Finds which of the given permissions are missing. On API 23 and later, when there is a current
 * activity, it asks the user for them from the main thread, possibly after the callback shows a
 * rationale. A RationaleRequest carries the activity, the permissions, the callback and a latch.
 * Its proceed method adds a headless RequestFragment that asks the system. The fragment's result,
 * or its destruction, calls finish, which reports the denied permissions and releases the latch. A
 * caller off the main thread blocks on that latch until then.
 */
package com.jrummyapps.android.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jrummyapps.android.app.ActivityTracker;
import com.jrummyapps.android.app.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Requests runtime permissions from the current activity. Called from a worker thread, it waits for the user's answer
 * before it returns.
 */
public class PermissionRequester {

  private static final PermissionRequester INSTANCE = new PermissionRequester();

  /**
   * Matches the system's answer to this class's request in onRequestPermissionsResult.
   */
  private static final int REQUEST_CODE = 0x5E;

  public static PermissionRequester getInstance() {
    return INSTANCE;
  }

  private PermissionRequester() {
  }

  public void requestPermissions(final Callback callback, final String... permissions) {
    final List<String> denied = new ArrayList<>();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(AppContext.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
        denied.add(permission);
      }
    }
    final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
    // In these cases the result is reported at once, on the caller's thread, with the permissions
    // not granted. For example, one missing permission before API 23 yields a result whose
    // isGranted is false.
    if (denied.isEmpty() || Build.VERSION.SDK_INT < 23 || activity == null) {
      callback.onPermissionResult(new Result(denied));
      return;
    }

    // Only a thread other than the main one waits, because blocking the main thread would keep the
    // posted runnable from ever running.
    final boolean wait = Looper.myLooper() != Looper.getMainLooper();
    final CountDownLatch latch = new CountDownLatch(1);
    final String[] requested = denied.toArray(new String[denied.size()]);
    AppContext.getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        RationaleRequest request = new RationaleRequest(activity, requested, callback, latch);
        boolean showRationale = false;
        for (String permission : requested) {
          showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        // A rationale is asked for if any permission needs one; the callback must then call
        // proceed, or a waiting thread stays blocked.
        if (showRationale) {
          callback.onRationaleRequested(request, requested);
        } else {
          request.proceed();
        }
      }
    });
    if (wait) {
      try {
        latch.await();
      } catch (InterruptedException e) {
        // An interrupt ends the wait early and keeps the interrupt flag set for the caller.
        Thread.currentThread().interrupt();
      }
    }
  }

  public interface Callback {

    void onRationaleRequested(RationaleRequest request, String... permissions);

    void onPermissionResult(Result result);
  }

  /**
   * Handed to {@link Callback#onRationaleRequested}: {@link #proceed()} asks the user once the rationale is shown.
   */
  public static class RationaleRequest {

    private final Activity activity;
    private final String[] permissions;
    private final Callback callback;
    private final CountDownLatch latch;

    RationaleRequest(Activity activity, String[] permissions, Callback callback, CountDownLatch latch) {
      this.activity = activity;
      this.permissions = permissions;
      this.callback = callback;
      this.latch = latch;
    }

    public void proceed() {
      RequestFragment fragment = new RequestFragment();
      fragment.request = this;
      activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    /**
     * The callback runs before the latch opens, so a waiting thread sees what the callback
     * recorded.
     */
    void finish(List<String> denied) {
      callback.onPermissionResult(new Result(denied));
      latch.countDown();
    }
  }

  public static class Result {

    private final List<String> denied;

    Result(List<String> denied) {
      this.denied = denied;
    }

    /**
     * Whether every requested permission is granted.
     */
    public boolean isGranted() {
      return denied.isEmpty();
    }
  }

  /**
   * A headless fragment that asks for the permissions and receives the answer.
   */
  @TargetApi(23)
  public static class RequestFragment extends Fragment {

    RationaleRequest request;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A fragment recreated by the system has no request, since the field is not saved, so it
      // removes itself.
      if (request == null) {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        return;
      }
      requestPermissions(request.permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode != REQUEST_CODE || request == null) {
        return;
      }
      List<String> denied = new ArrayList<>();
      for (int i = 0; i < permissions.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          denied.add(permissions[i]);
        }
      }
      RationaleRequest finished = request;
      // The request is cleared before finishing, so onDestroy, which follows the removal, does not
      // report a second time.
      request = null;
      finished.finish(denied);
      getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // The fragment was destroyed before the user answered, so every permission is reported
      // denied and a waiting thread is released.
      if (request != null) {
        // gone before the user answered
        RationaleRequest finished = request;
        request = null;
        finished.finish(new ArrayList<>(java.util.Arrays.asList(finished.permissions)));
      }
    }
  }
}
