package com.jrummyapps.bootanimations.utils;

import android.app.Activity;
import android.content.Context;

import com.jrummyapps.android.app.ActivityTracker;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.bootanimations.dialogs.PremiumDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import billing.BillingStandIn;

/**
 * Knows whether the user bought premium (no ads). Features asks a user who is not premium to
 * upgrade; Entitlements starts the purchase.
 */
public class PremiumManager {

  static final String SKU_PREMIUM = "premium";

  private static final PremiumManager INSTANCE = new PremiumManager();

  private static volatile boolean premium;

  public static void loadPremium(Context context) {
    premium = BillingStandIn.isPurchased(context, SKU_PREMIUM);
    if (!EventBus.getDefault().isRegistered(INSTANCE)) {
      EventBus.getDefault().register(INSTANCE);
    }
  }

  public static boolean isPremium() {
    return premium;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(Features event) {
    if (!isPremium()) {
      showPremiumDialog(10);
    }
  }

  /**
   * The event may come from an activity that is finishing; the dialog goes to the one the user
   * sees next.
   */
  private void showPremiumDialog(final int tries) {
    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
    if (activity != null && !activity.isFinishing()) {
      new PremiumDialog().show(activity.getFragmentManager(), "PremiumDialog");
    } else if (tries > 0) {
      AppContext.getMainHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          showPremiumDialog(tries - 1);
        }
      }, 100);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(Entitlements event) {
    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
    if (activity == null) {
      return;
    }
    BillingStandIn.launchPurchaseFlow(activity, SKU_PREMIUM, new BillingStandIn.PurchaseListener() {
      @Override
      public void onPurchaseFinished(int result, String sku) {
        premium = result == BillingStandIn.RESULT_OK;
        Logger.log("Premium purchase finished with result " + result);
      }
    });
  }

  /** Posted where a premium feature is used. */
  public static class Features {
  }

  /** Posted to buy premium. */
  public static class Entitlements {
  }
}
