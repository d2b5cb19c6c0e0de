/*
 * Wraps one BillingClient connection and runs each request behind it. executeRequest runs a
 * Runnable at once when connected; otherwise it starts a connection whose setup callback posts the
 * Runnable to the main thread. The constructor connects straight away with a request that reports
 * the setup code and then queries owned purchases. Purchase results, from that query and from
 * launched purchase flows, pass through onPurchasesUpdated. There handlePurchase verifies,
 * acknowledges and collects them in acceptedPurchases before the list goes to the
 * BillingResponseListener. Consumption, SKU lookups and purchase flows are forwarded the same way.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Value of mBillingClientResponseCode until a setup finishes with OK. A failed setup leaves it
     * in place, so the listener then receives -1.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private BillingClient mBillingClient;
    private BillingResponseListener billingResponseListener;
    /**
     * Set true only by an OK setup and reset by a disconnect. executeRequest reads it to choose
     * between running a request directly and reconnecting first.
     */
    private boolean isServiceConnected;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Holds the result of the last OK setup or the last launchBillingFlow call.
     * onQueryPurchasesFinished forwards it, so its code decides whether queried purchases are
     * processed at all.
     */
    private BillingResult mBillingResult;
    /**
     * Tokens handed to consumeAsync. The set is created lazily and never emptied, so each token is
     * sent for consumption at most once per manager.
     */
    private Set<String> mTokensToBeConsumed;
    private Activity activity;
    /**
     * Purchases accepted by handlePurchase. It is emptied only before a purchase query is
     * processed, so after a purchase flow it also holds purchases accepted earlier.
     */
    List<Purchase> acceptedPurchases;
    private final String TAG = "BILLING_MANAGER";


    public BillingManager(Activity activity,
                          BillingResponseListener billingResponseListener) {
        this.activity = activity;
        // Registering this object as listener routes purchase-flow results to onPurchasesUpdated.
        // Pending purchases are enabled, but handlePurchase later keeps only the PURCHASED state.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        this.billingResponseListener = billingResponseListener;
        acceptedPurchases = new ArrayList<>();
        // Connecting here means the listener's onBillingSetupFinished arrives after construction,
        // posted to the main thread and followed by a purchase query.
        startServiceConnection(getInitialRequest());

    }

    /**
     * Runs the request now if connected, otherwise connects first and then runs it.
     */
    private void executeRequest(Runnable runnable) {
        if (isServiceConnected) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            // While disconnected the runnable becomes the callback of a new connection attempt.
            // Several requests made before setup finishes therefore each start their own
            // connection.
            startServiceConnection(runnable);
        }
    }

    private Runnable getInitialRequest() {
        return new Runnable() {
            @Override
            public void run() {
                // If setup failed, this reports BILLING_MANAGER_NOT_INITIALIZED. queryPurchase
                // then starts another connection, because isServiceConnected is still false.
                billingResponseListener.onBillingSetupFinished(mBillingClientResponseCode);
                queryPurchase();
            }
        };
    }

    private Runnable getPurchaseRequest(final SkuDetails skuDetails, final String obfuscatedAccountId) {
        return new Runnable() {
            @Override
            public void run() {
                // Only the SKU details go into the flow parameters. The flow's outcome arrives
                // later in onPurchasesUpdated, while the immediate launch result is kept in
                // mBillingResult.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // Launch the billing flow
                mBillingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
            }
        };
    }


    private Runnable getQueryPurchaseRequest() {
        return new Runnable() {
            @Override
            public void run() {
                // In-app purchases are always queried. A non-OK answer here ends the request with
                // no callback at all.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ArrayList<Purchase> purchasesList = new ArrayList<Purchase>();
                    purchasesList.addAll(purchasesResult.getPurchasesList());

                    // Subscriptions are added only when the feature is supported and their own
                    // query succeeds; otherwise the in-app purchases alone are reported.
                    if (BillingManager.this.isSubscriptionSupported()) {
                        Purchase.PurchasesResult subscriptionResult
                                = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            purchasesList.addAll(subscriptionResult.getPurchasesList());
                        }
                        else {
                            Log.e(TAG, "Got an error response trying to query subscription purchases");
                        }
                    }

                    onQueryPurchasesFinished(purchasesList);

                }
            }
        };
    }

    private void handlePurchase(Purchase purchase) {
        // Purchases failing signature verification are dropped before any state check or
        // acknowledgement.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        // Only PURCHASED purchases are kept; pending ones and other states are ignored without a
        // log.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement is sent asynchronously and its result is not awaited. The
                // purchase is added below whether or not it succeeds.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                            }
                        });
            }

            acceptedPurchases.add(purchase);
        }
    }

    private boolean isSubscriptionSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "isSubscriptionSupported() got an error response: " + billingResult.getResponseCode());
        }
        // Any code other than OK counts as unsupported.
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private void onQueryPurchasesFinished(ArrayList<Purchase> purchasesList) {
        if (mBillingClient == null) {
            Log.w(TAG, "Billing client was null");
            return;
        }

        // Clearing first makes the reported list reflect only this query's accepted purchases.
        acceptedPurchases.clear();

        // Reuses the stored mBillingResult as the result. An OK setup result lets the list
        // through, while a non-OK launch result left by an earlier purchase flow makes
        // onPurchasesUpdated skip it.
        onPurchasesUpdated(mBillingResult, purchasesList);
    }

    private void startServiceConnection(final Runnable onConnected) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Connection state changes only on OK; any other result leaves isServiceConnected
                // false. The request runs either way: without a connection the billing library
                // answers it with an error, so its caller hears back. It is posted, as the setup
                // may report before the constructor has returned.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    mBillingClientResponseCode = billingResult.getResponseCode();
                    mBillingResult = billingResult;
                }
                if (onConnected != null) {
                    new Handler(Looper.getMainLooper()).post(onConnected);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    /**
     * Callbacks from the manager to its owner. onBillingSetupFinished gets the setup code or -1,
     * onConsumeFinished gets each consumed token with its code, and onPurchaseUpdated gets the
     * accepted purchases.
     */
    public interface BillingResponseListener {
        void onBillingSetupFinished(int responseCode);

        void onConsumeFinished(String token, int result);

        void onPurchaseUpdated(List<Purchase> purchases);
    }
    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // Key text containing the marker throws an unchecked exception instead of returning false.
        // The exception propagates out of handlePurchase and onPurchasesUpdated.
        if (BillingUtils.getBase64Key().contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: " + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            // An IOException from verification is logged and treated as an invalid signature.
            return Security.verifyPurchase(BillingUtils.getBase64Key(), signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public void consumeAsync(String purchaseToken) {
        // A repeated token returns early, without calling the consume API or onConsumeFinished.
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        final ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                // The listener receives the token the library returns, with the response code as
                // the result.
                billingResponseListener.onConsumeFinished(outToken, billingResult.getResponseCode());
            }
        };

        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        executeRequest(new Runnable() {
            @Override
            public void run() {

                mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        });
    }


    public void initiatePurchase(SkuDetails skuDetails, String accountId) {
        executeRequest(getPurchaseRequest(skuDetails, accountId));
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // An OK result with a list runs handlePurchase on each purchase, then reports
        // acceptedPurchases. That list may be shorter when purchases fail verification or are not
        // PURCHASED. An OK result with null, a cancellation or any other code is only logged, and
        // nothing reaches the listener.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {


            Log.i(TAG, "onPurchasesUpdated() - purchase successful");
            if (purchases != null) {
                Log.i(TAG, "onPurchasesUpdated() - purchase not null and isEmpty: " + purchases.size());
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }

                billingResponseListener.onPurchaseUpdated(acceptedPurchases);

            } else {
                Log.i(TAG, "onPurchasesUpdated() - purchase failed");
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    /**
     * Logs each requested SKU, then, once connected, asks the billing client for their details.
     * The result and list go unchanged to the caller's listener.
     */
    public void queryProducts(final List<String> skuList,
                              final String skuType,
                              final SkuDetailsResponseListener listener) {

        for (String str : skuList) {
            Log.d(TAG, "queryProducts: " + str);
        }

        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder paramsBuild = SkuDetailsParams.newBuilder();
                paramsBuild.setSkusList(skuList).setType(skuType);

                mBillingClient.querySkuDetailsAsync(paramsBuild.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(billingResult,
                                        skuDetailsList);
                            }
                        });
            }
        };

        executeRequest(queryRequest);
    }

    /**
     * Builds the purchase query and runs it now or after a reconnect. Results reach the listener
     * through onQueryPurchasesFinished.
     */
    public void queryPurchase() {
        Runnable queryToExecute = getQueryPurchaseRequest();

        executeRequest(queryToExecute);
    }
}
