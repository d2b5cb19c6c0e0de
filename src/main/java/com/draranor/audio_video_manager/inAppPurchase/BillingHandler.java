/*
 * Routes billing callbacks to the shared purchase logic. A single instance is kept in a static
 * field. A purchase update either revokes the subscription when nothing is owned, or passes each
 * purchase to handlePurchase. The other overrides only delegate to the superclass.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class BillingHandler extends CoreManagement {

    private static BillingHandler billingHandler;

    public static BillingHandler getInstance(Activity activity) {
        // A new instance replaces the stored one whenever the inherited billingResponseCode is not
        // OK, so callers get a freshly built handler after any non-OK response code.
        if (billingHandler == null || billingResponseCode != BillingClient.BillingResponseCode.OK) {
            billingHandler = new BillingHandler(activity);
        }
        return billingHandler;
    }

    private BillingHandler(Activity activity) {
        super(activity);
    }


    @Override
    protected void handlePurchase(Purchase purchase) {
        super.handlePurchase(purchase);
    }

    @Override
    protected void revokeSubscription() {
        super.revokeSubscription();
    }

    @Override
    public void onConsumeFinished(String token, int code) {
        super.onConsumeFinished(token, code);
    }

    @Override
    public void onPurchaseUpdated(List<Purchase> purchases) {
        // Both a null and an empty list count as owning nothing.
        if (purchases == null || purchases.size() == 0) {
            revokeSubscription();
        } else {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }
}
