/*
 * Connects the Play Billing flow to the app's user tier. The constructor creates a BillingManager
 * with this object as its listener. When setup finishes, the response code goes into a static
 * field, and the product list is loaded and cached through loadProducts. Purchase updates then
 * drive the tier. An empty or null list revokes the subscription, and each purchase is routed by
 * its first SKU either to consumption or to removing ads. The tier lives in the shared User.type
 * and is persisted through Utilities, so the whole app sees it.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreManagement implements BillingManager.BillingResponseListener {
    /**
     * This is static and stays -1 until onBillingSetupFinished runs, so queryPurchase does nothing
     * until setup reports 0, the billing library's OK code.
     */
    protected static int billingResponseCode = -1;

    /**
     * Because this is static, the latest query outcome is shared by all instances; only the
     * callback built in loadProducts writes it.
     */
    protected static ProductQueryResponse queryResponse;
    protected Activity activity;
    protected BillingManager billingManager;
    protected List<ProductInfo> productInfoList;

    /**
     * Holds consumable purchases that are waiting for their consume result, keyed by purchase
     * token; the map is created lazily on the first consumable.
     */
    protected Map<String, Purchase> pendingPurchases;

    static {
        ProductQueryResponse response = ProductQueryResponse.NOT_FETCHED;
    }

    protected CoreManagement(Activity activity) {
        this.activity = activity;
        billingManager = new BillingManager(activity, this);
    }

    /**
     * Only a FREE user is promoted, persisted and flagged as updated, but the trial option is
     * switched off on every call, even for users who are already subscribed.
     */
    private void disableAd() {
        if (User.type == User.Type.FREE) {
            User.type = User.Type.SUBSCRIBED;
            Utilities.updateSubscriptionStatus(activity, true);
            MetaData.purchaseStatusUpdated = true;
        }
        Utilities.updateCanShowTrialOption(activity, false);
    }

    protected void handlePurchase(Purchase purchase) {
        // Routing and logging look only at the first SKU of the purchase.
        Log.d("BILLING_HANDLER", "onPurchase: " + purchase.getSkus().get(0));
        if (purchase.getSkus().get(0).equals(BillingUtils.lifetime_skuId)) {
            disableAd();
        } else if (purchase.getSkus().get(0).equals(BillingUtils.consumable_product_id)) {
            if (pendingPurchases == null)
                pendingPurchases = new HashMap<>();
            // The purchase is stored before consumeAsync is called so that onConsumeFinished can
            // find it under the same token.
            pendingPurchases.put(purchase.getPurchaseToken(), purchase);
            billingManager.consumeAsync(purchase.getPurchaseToken());
        } else {
            // Every SKU other than the consumable removes ads, not only the lifetime one.
            disableAd();
        }
    }

    protected void revokeSubscription() {
        if (User.type == User.Type.SUBSCRIBED) {
            // A user who holds a reward keeps the SUBSCRIBED type, but the persisted subscription
            // status is cleared either way.
            if (!Utilities.hasReward(activity))
                User.type = User.Type.FREE;
            Utilities.updateSubscriptionStatus(activity, false);
        }
    }

    public int getBillingResponseCode() {
        return billingResponseCode;
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }

    public void initPurchase(final SkuDetails skuDetails, String oldPurchaseToken) {
        Log.d("BILLING_HANDLER", "initPurchase");
        if (billingManager != null)
            billingManager.initiatePurchase(skuDetails, oldPurchaseToken);
    }

    /**
     * The wrapper caches the list and the response before forwarding them, so a caller that passes
     * null, as onBillingSetupFinished does, still updates the cached state.
     */
    public void loadProducts(BillingProvider.ProductQueryListener queryListener) {
        BillingProvider provider = new BillingProvider(activity, billingManager
                , new BillingProvider.ProductQueryListener() {
            @Override
            public void onQueryFinished(List<ProductInfo> productInfoList, ProductQueryResponse response) {
                CoreManagement.this.productInfoList = productInfoList;
                queryResponse = response;
                if (queryListener != null)
                    queryListener.onQueryFinished(productInfoList, response);
                Log.d("BILLING_HANDLER", "onQueryFinished");
            }
        });
        provider.queryProducts();
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        billingResponseCode = responseCode;
        // Products are loaded whatever the response code is, so the query runs even when setup did
        // not return 0.
        loadProducts(null);
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // Tokens that handlePurchase did not register are ignored, and a matching entry is removed
        // whatever the result code is.
        if (pendingPurchases != null && pendingPurchases.containsKey(token)) {
            Purchase purchase = pendingPurchases.get(token);
            pendingPurchases.remove(token);
            purchase.getSkus().get(0).equals(BillingUtils.consumable_product_id);
        }
    }

    @Override
    public void onPurchaseUpdated(List<Purchase> purchaseList) {
        // An empty or null list is treated as having no active purchase, so the subscription is
        // revoked.
        if (purchaseList == null || purchaseList.size() == 0) {
            revokeSubscription();
        } else {
            for (Purchase purchase : purchaseList) {
                handlePurchase(purchase);
            }
        }
    }

    public void queryPurchase() {
        if (billingManager != null && getBillingResponseCode() == 0) {
            billingManager.queryPurchase();
        }
    }
}
