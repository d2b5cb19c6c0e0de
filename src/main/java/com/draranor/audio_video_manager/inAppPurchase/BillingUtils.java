/*
 * Static helpers for the billing code: SKU identifiers grouped by product type, the public key
 * used by BillingManager's signature check, typed reads and writes on the default
 * SharedPreferences, and a network check. A product list is cached as one count plus eleven keys
 * per product, numbered from 1. addProductInfoToSharedPref writes these keys, and getCachedData
 * reads them back into ProductInfo objects sorted by price.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingUtils {

    /**
     * The only in-app SKU; the three subscription SKUs below form the other list.
     */
    public static String lifetime_skuId =
            "com.draranor.video_converter_ad_remover_for_lifetime";
    public static String consumable_product_id = "consumable_id";
    public static String monthly_skuId =
            "com.draranor.video_converter_ad_remover";
    /**
     * Queried as a subscription, but BillingProvider drops it before products are listed.
     */
    public static String six_months_skuId =
            "com.draranor.video_converter_ad_remover_for_six_months";
    public static String yearly_skuId =
            "com.draranor.video_converter_ad_remover_for_one_year";
    /**
     * Returned by getBase64Key for purchase signature verification.
     */
    public static String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9" +
            "w0BAQEFAAOCAQ8AMIIBCgKCAQEAsXJ7NXaoDbxM74kc7D+Jd3BUJgfSTdsSa5fX9X+DngxGknlNC34tiyGJpU45m/0AAzJB" +
            "1AQv/y4nwLTAwCi3YQu3xltl1HAczMRPR/DvZw+ZkxWbN+AQFbykjBHMMaXt64YlTHkTZi5zrFiEhwxNuT/mM/YFybLHqXyuBx" +
            "SfTdcfjTB6l1yX3Fon6wvx7GYKD17kRl40Vf9USc9TAXwPqisSlhjXSdeMesaceqZpi9xkWV0hM/W5x1fUtxCEGsOGukfWAxZy1Y" +
            "IxO42QNOKrOzAypZoh9xdogcYJ7+KnBMCFBLfKmLLCFzO1WG4okjdEXX/akkAB9WbH4AgBru61WQIDAQAB";

    private static List<String> getSubProductList() {
        List<String> subProductList = new ArrayList<>();
        subProductList.add(BillingUtils.monthly_skuId);
        subProductList.add(BillingUtils.six_months_skuId);
        subProductList.add(BillingUtils.yearly_skuId);
        return subProductList;
    }

    private static List<String> getInAppProductList() {
        List<String> inAppProductList = new ArrayList<>();
        inAppProductList.add(BillingUtils.lifetime_skuId);

        return inAppProductList;
    }

    /**
     * Any type other than INAPP, SUBS included, gets the subscription list; a null type throws on
     * equals.
     */
    public static List<String> getSkuList(String skuType) {
        if (skuType.equals(BillingClient.SkuType.INAPP)) {
            return getInAppProductList();
        }
        return getSubProductList();
    }

    public static String getBase64Key() {
        return BASE_64_ENCODED_PUBLIC_KEY;
    }

    /**
     * Each writer opens the default preferences and commits with apply. The in-memory value
     * changes at once, while the disk write happens asynchronously.
     */
    public static void writeStrToPref(Context context, String keyId, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(keyId, value).apply();
    }

    public static void writeLngToPref(Context context, String keyId, Long value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong(keyId, value).apply();
    }

    public static void writeIntToPref(Context context, String keyId, int value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(keyId, value).apply();
    }

    public static void writeBlnToPref(Context context, String keyId, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(keyId, value).apply();
    }

    public static void writeSkuDetailToPref(Context context, String keyId, SkuDetails skuDetails) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The store's own JSON, from which the library rebuilds the details.
        preferences.edit().putString(keyId, skuDetails.getOriginalJson()).apply();
    }

    /**
     * Missing keys read as null here, as -1 for the long and int readers, and as false for
     * booleans. hasCachedData relies on the -1.
     */
    private static String getStrFromPref(Context context, String keyId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(keyId, null);
    }

    private static Long getLngFromPref(Context context, String keyId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(keyId, -1);
    }

    private static int getIntFromPref(Context context, String keyId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(keyId, -1);
    }

    public static boolean getBlnFromPref(Context context, String keyId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(keyId, false);
    }

    public static SkuDetails getSkuDetailFromPref(Context context, String keyId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = preferences.getString(keyId, null);
        // A missing or unreadable entry gives a null result.
        try {
            return json == null ? null : new SkuDetails(json);
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Written before the products so getCachedData knows how many numbered entries to read.
     */
    public static void updateProductCount(Context context, int itemCount) {
        writeIntToPref(context, "NUMBER_OF_PRODUCTS", itemCount);
    }

    public static void addProductInfoToSharedPref(Context context, ProductInfo productInfo,
                                                  int index) {
        // The pre-increment makes keys 1-based: index 0 is stored under names ending in _1,
        // matching the loop in getCachedData.
        String productIdKey = "productIdKey_" + ++index;
        String productTypeKey = "productType_" + index;
        String priceKey = "price_" + index;
        String priceAmountMicrosKey = "priceAmountMicros_" + index;
        String currencyKey = "currency_" + index;
        String titleKey = "title_" + index;
        String descriptionKey = "description_" + index;
        String basePriceKey = "basePrice_" + index;
        String totalSaveInPercKey = "totalSaveInPerc_" + index;
        String totalSaveInCurKey = "totalSaveInCur_" + index;
        String skuDetailsKey = "skuDetails_" + index;

        writeStrToPref(context, productIdKey,
                productInfo.getProductId());

        writeStrToPref(context, productTypeKey,
                productInfo.getProductType());

        writeStrToPref(context, priceKey,
                productInfo.getPrice());

        writeLngToPref(context, priceAmountMicrosKey,
                productInfo.getPriceAmountMicros());

        writeStrToPref(context, currencyKey,
                productInfo.getCurrency());

        writeStrToPref(context, titleKey,
                productInfo.getTitle());

        writeStrToPref(context, descriptionKey,
                productInfo.getDescription());

        writeStrToPref(context, basePriceKey,
                productInfo.getBasePrice());

        writeStrToPref(context, totalSaveInPercKey,
                productInfo.getTotalSaveInPerc());

        writeStrToPref(context, totalSaveInCurKey,
                productInfo.getTotalSaveInCur());

        // The raw store JSON is kept so getSkuDetailFromPref can rebuild the SkuDetails.
        writeSkuDetailToPref(context, skuDetailsKey,
                productInfo.getSkuDetails());
    }

    public static boolean isNetworkPresent(Context context) {

        NetworkInfo tempNetwork;
        // Starts false. Any exception in the checks below leaves it false, since the fallback runs
        // only while it still is.
        boolean outPut = false;
        try {
            ConnectivityManager conManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conManager != null) {
                // First check: the active network is connected or connecting.
                tempNetwork = conManager.getActiveNetworkInfo();
                if (tempNetwork != null)
                    outPut = tempNetwork.isConnectedOrConnecting();
            }

            // Fallback: Wi-Fi must be enabled and its network state text must equal CONNECTED,
            // ignoring case. A null ConnectivityManager makes this throw, so the method returns
            // false.
            if (!outPut) {

                WifiManager wmgr = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);

                NetworkInfo.State outPutWifi = conManager.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).getState();

                boolean isWifiConnected = outPutWifi.toString()
                        .equalsIgnoreCase("CONNECTED");


                if (wmgr.isWifiEnabled() && isWifiConnected)
                    outPut = true;
            }

        } catch (Exception error) {
            Log.e("Network Avail Error", error.getMessage());
        }

        return outPut;
    }

    public static boolean hasSkuDetails(Context context) {
        // Only the first entry is checked; it counts when its stored JSON parses back into
        // SkuDetails.
        return getSkuDetailFromPref(context, "skuDetails_1") != null;
    }

    public static boolean hasCachedData(Context context) {
        // An unset count reads as -1, so a cache that was never saved fails here.
        return getIntFromPref(context, "NUMBER_OF_PRODUCTS") > 0
                && hasSkuDetails(context);
    }

    public static List<ProductInfo> getCachedData(Context context) {
        List<ProductInfo> productInfoList = new ArrayList<>();
        // A missing count of -1 skips the loop and yields an empty list.
        int itemCount = getIntFromPref(context, "NUMBER_OF_PRODUCTS");

        for (int i = 1; i <= itemCount; i++) {
            final String PRODUCT_ID = "productIdKey_" + i;
            final String PRODUCT_TYPE = "productType_" + i;
            final String PRICE = "price_" + i;
            final String PRICE_AMOUNT_MICROS = "priceAmountMicros_" + i;
            final String CURRENCY = "currency_" + i;
            final String TITLE = "title_" + i;
            final String DESCRIPTION = "description_" + i;
            final String BASE_PRICE = "basePrice_" + i;
            final String TOTAL_SAVE_IN_PERC = "totalSaveInPerc_" + i;
            final String TOTAL_SAVE_IN_CUR = "totalSaveInCur_" + i;
            final String SKU_DETAIL = "skuDetails_" + i;

            // Absent keys come back as null strings, -1 for the micros and a null SkuDetails.
            productInfoList.add(new ProductInfo(getStrFromPref(context, PRODUCT_ID),
                    getStrFromPref(context, PRODUCT_TYPE),
                    getStrFromPref(context, PRICE),
                    getLngFromPref(context, PRICE_AMOUNT_MICROS),
                    getStrFromPref(context, CURRENCY),
                    getStrFromPref(context, TITLE),
                    getStrFromPref(context, DESCRIPTION),
                    getStrFromPref(context, BASE_PRICE),
                    getStrFromPref(context, TOTAL_SAVE_IN_PERC),
                    getStrFromPref(context, TOTAL_SAVE_IN_CUR),
                    getSkuDetailFromPref(context, SKU_DETAIL)));
        }
        sortProductAccordingToPrice(productInfoList);
        return productInfoList;
    }

    /**
     * Exchange sort, ascending by price in micros, in place and quadratic; equal prices may change
     * order. For example, with [3,1,2], i=0 swaps 3 and 1 to give [1,3,2], then i=1 swaps 3 and 2
     * to give [1,2,3].
     */
    public static void sortProductAccordingToPrice(List<ProductInfo> productList) {
        if (productList != null) {
            for (int i = 0; i < productList.size(); i++) {
                for (int j = i + 1; j < productList.size(); j++) {
                    if (productList.get(i).getPriceAmountMicros() >
                            productList.get(j).getPriceAmountMicros()) {
                        Collections.swap(productList, i, j);
                    }
                }
            }
        }
    }
}
