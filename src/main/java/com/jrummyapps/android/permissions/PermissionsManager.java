package com.jrummyapps.android.permissions;

/**
 * Asks for one runtime permission at a time through {@link PermissionRequester}.
 */
public class PermissionsManager {

  private static final PermissionsManager INSTANCE = new PermissionsManager();

  public static PermissionsManager getInstance() {
    return INSTANCE;
  }

  private PermissionsManager() {
  }

  /**
   * Requests the permission, asking the user when it is not granted yet. Returns whether it is granted (from a worker
   * thread, after the user answered).
   */
  public boolean requestPermission(String permission) {
    final boolean[] granted = new boolean[1];
    PermissionRequester.getInstance().requestPermissions(new PermissionRequester.Callback() {
      @Override
      public void onRationaleRequested(PermissionRequester.RationaleRequest request, String... permissions) {
        request.proceed();
      }

      @Override
      public void onPermissionResult(PermissionRequester.Result result) {
        granted[0] = result.isGranted();
      }
    }, permission);
    return granted[0];
  }
}
