/*
 * Stand-in for the in-app billing service (Google Play billing), which cannot be had here.
 * Purchases are kept per app in a preferences file; a purchase flow always ends unpaid
 * (RESULT_USER_CANCELED).
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class BillingStandIn {

  public static final int RESULT_OK = 0;
  public static final int RESULT_USER_CANCELED = 1;

  /** Told how a purchase flow ended. */
  public interface PurchaseListener {
    void onPurchaseFinished(int result, String sku);
  }

  private BillingStandIn() {
  }

  private static SharedPreferences purchases(Context context) {
    return context.getApplicationContext().getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
  }

  public static boolean isPurchased(Context context, String sku) {
    return purchases(context).getBoolean(sku, false);
  }

  /** Runs the purchase flow: nobody pays here, so it ends cancelled and nothing is owned. */
  public static void launchPurchaseFlow(Activity activity, final String sku, final PurchaseListener listener) {
    final boolean owned = isPurchased(activity, sku);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        listener.onPurchaseFinished(owned ? RESULT_OK : RESULT_USER_CANCELED, sku);
      }
    });
  }
}
