/*
 * Lists the outcomes a product query reports to its listener together with the product list.
 */
package com.draranor.audio_video_manager.inAppPurchase;

public enum ProductQueryResponse {
    FETCHED_FROM_LOCAL,
    FETCHED_FROM_SERVER,
    NO_INTERNET_CONNECTION,
    NOT_FETCHED
}
