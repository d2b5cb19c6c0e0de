/*
 * Fetches store product details off the calling thread, with a cached fallback. queryProducts
 * starts a thread that reads the cached list when there is no context or network. Otherwise it
 * asks BillingManager for subscription details and then in-app details, appending both to one
 * list. After the second answer the list is sorted by price, reported once as fetched from the
 * server and saved to preferences. A non-OK answer at either step falls back to the cache.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingProvider {
    private Context context;
    private BillingManager billingManager;
    /**
     * Cleared after a server result is reported, so later server answers on this provider reach no
     * listener. The cache path never clears it.
     */
    private ProductQueryListener listener;
    public interface ProductQueryListener {
        void onQueryFinished(List<ProductInfo> productInfoList,
                             ProductQueryResponse response);
    }

    public BillingProvider(Context context,
                           BillingManager billingManager,
                           ProductQueryListener listener) {
        this.context = context;
        this.billingManager = billingManager;
        this.listener = listener;
    }



    private void addItemsToTheList(final List<SkuDetails> skuDetailsList,
                                       final List<ProductInfo> productsList) {
        for (SkuDetails skuDetails : skuDetailsList) {
            // The six-month subscription is left out; for example, three returned subscription
            // details add two products.
            if (!skuDetails.getSku().equals(BillingUtils.six_months_skuId))
            productsList.add(new ProductInfo(skuDetails));
        }
    }

    private void getProductsFromLocal(List<ProductInfo> productsList) {
        boolean isDataRead = BillingUtils.hasCachedData(context);
        // Without a usable cache the caller's list is reported as it stands: empty when offline,
        // or holding products gathered before a failed query.
        List<ProductInfo> productInfoList = productsList;
        if (isDataRead) {
            productInfoList = BillingUtils.getCachedData(context);
        }
        if (listener != null) {
            listener.onQueryFinished(productInfoList,
                    isDataRead? ProductQueryResponse.FETCHED_FROM_LOCAL:
                            ProductQueryResponse.NO_INTERNET_CONNECTION);
        }
    }

    private void makeProductQuery(final List<ProductInfo> productList,
                                  final List<String> productSkuList,
                                  final String skuType, final Runnable runnable) {

        billingManager.queryProducts(productSkuList, skuType,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     @Nullable List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                addItemsToTheList(skuDetailsList, productList);
                            }
                            // A non-null runnable marks the subscription step, which starts the
                            // in-app step instead of reporting.
                            if (runnable != null) {
                                runnable.run();
                            } else {
                                BillingUtils.sortProductAccordingToPrice(productList);
                                if (listener != null) {
                                    listener.onQueryFinished(productList, ProductQueryResponse.FETCHED_FROM_SERVER);
                                    listener = null;
                                }
                                saveProductsToSharedPref(productList);
                            }
                        } else {

                            // A failed subscription step skips the in-app query entirely. A cache,
                            // if present, replaces the partial list.
                            getProductsFromLocal(productList);
                        }

                    }
                });

    }

    private void queryProductsFromServer(final List<ProductInfo> productList) {
        makeProductQuery(productList, BillingUtils.getSkuList(BillingClient.SkuType.SUBS),
                BillingClient.SkuType.SUBS, new Runnable() {
                    @Override
                    public void run() {
                        makeProductQuery(productList,
                                BillingUtils.getSkuList(BillingClient.SkuType.INAPP),
                                BillingClient.SkuType.INAPP,
                                null);

                    }
                });
    }

    private void saveProductsToSharedPref(List<ProductInfo> productList) {
        // The count is written first so getCachedData reads entries 1..size. The 0-based index
        // used here is shifted by one inside addProductInfoToSharedPref. Entries beyond the new
        // count from an earlier, longer save stay stored but are not read.
        BillingUtils.updateProductCount(context, productList.size());
        int i = 0;
        for (ProductInfo product: productList) {
            BillingUtils.addProductInfoToSharedPref(context, product, i++);
        }
    }

    public void queryProducts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ProductInfo> productInfoList = new ArrayList<>();

                // A null context takes the cache path as if offline.
                if (context == null || !BillingUtils.isNetworkPresent(context)) {
                    getProductsFromLocal(productInfoList);
                } else {
                    queryProductsFromServer(productInfoList);
                }
            }
        }).start();
    }
}
