/*
 * Holds one purchasable product's store data for display and purchase. The SkuDetails constructor
 * copies the store fields and keeps the SkuDetails for starting a purchase, leaving basePrice and
 * both savings fields null. Only the long constructor sets the savings fields, and basePrice can
 * also be set later. getMetaData derives a short label from the description, and toString prints
 * every field except the SkuDetails.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import com.android.billingclient.api.SkuDetails;

public class ProductInfo {
    String productId;
    String productType;
    String price;
    /**
     * This is the price in micro-units of the currency as the billing library reports it, so
     * 1990000 means 1.99.
     */
    Long priceAmountMicros;
    String currency;
    String title;
    String description;
    String basePrice;
    String totalSaveInPerc;
    String totalSaveInCur;
    SkuDetails skuDetails;

    /**
     * Objects built this way have a null SkuDetails, and basePrice and both savings fields stay
     * null until basePrice is set.
     */
    public ProductInfo(String productId, String productType, String price, Long priceAmountMicros, String currency, String title, String description) {
        this.productId = productId;
        this.productType = productType;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currency = currency;
        this.title = title;
        this.description = description;
    }

    public ProductInfo(String productId, String productType, String price, Long priceAmountMicros, String currency, String title, String description, String basePrice, String totalSaveInPerc, String totalSaveInCur, SkuDetails skuDetails) {
        this.productId = productId;
        this.productType = productType;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currency = currency;
        this.title = title;
        this.description = description;
        this.basePrice = basePrice;
        this.totalSaveInPerc = totalSaveInPerc;
        this.totalSaveInCur = totalSaveInCur;
        this.skuDetails = skuDetails;
    }

    public ProductInfo(SkuDetails skuDetails) {
        this.productId = skuDetails.getSku();
        this.productType = skuDetails.getType();
        this.price = skuDetails.getPrice();
        this.priceAmountMicros = skuDetails.getPriceAmountMicros();
        this.currency = skuDetails.getPriceCurrencyCode();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        this.skuDetails = skuDetails;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getMetaData() {
        // The label is the trimmed text before the first '~', so "Pro pack ~ all features" gives
        // "Pro pack". If there is no '~', or the '~' is at index 0, the title is returned instead.
        // The description must not be null.
        String description = getDescription();
        if (description.indexOf('~') > 0)
            return description
                    .substring(0, description.indexOf('~'))
                    .trim();
        else
            return getTitle();

    }

    public String getPrice() {
        return price;
    }

    public Long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getTitle() {
        return title;
    }

    public String getTotalSaveInCur() {
        return totalSaveInCur;
    }

    public String getTotalSaveInPerc() {
        return totalSaveInPerc;
    }

    /**
     * This is the only setter; other fields are set by the constructors or assigned directly from
     * within the package.
     */
    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    @Override
    public String toString() {
        return "productId: " + productId +
                "\nproductType: " + productType +
                "\nprice: " + price +
                "\npriceAmountMicros: " + priceAmountMicros +
                "\ncurrency: " + currency +
                "\ntitle: " + title +
                "\ndescription: " + description +
                "\nbasePrice: " + basePrice +
                "\ntotalSaveInPerc: " + totalSaveInPerc +
                "\ntotalSaveInCur: " + totalSaveInCur +
                "\n";
    }
}
