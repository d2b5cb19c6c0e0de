/*
 * Shared string keys and flags for the promo code: a broadcast action with its status extra and
 * state codes, preference keys, analytics event names with their parameter keys and values, and
 * fallback labels. KPCrossViewController uses the analytics keys as FirebaseAnalytics event names
 * and Bundle parameters.
 */
package com.cyvirex.promolab;

public class KPCrossConstants {
    /**
     * A unique name for the action you just broadcasted.
     * The receiver can filter to see if the action meets their requirement.
     */
    public static final String BROADCAST_ACTION =
            "com.cyvirex.promolab.BROADCAST";
    /**
     * Built from the package name like BROADCAST_ACTION, the usual way to keep intent keys from
     * clashing with other apps' keys.
     */
    public static final String EXTENDED_DATA_STATUS =
            "com.cyvirex.promolab.STATUS";
    /**
     * States of our action
     */
    public static final int STATE_ACTION_STARTED = 0;
    /**
     * The completion states are 4 and 5, not the values right after STATE_ACTION_STARTED, so
     * receivers must compare against these constants rather than assume a sequence.
     */
    public static final int STATE_ACTION_COMPLETE_FG = 4;
    public static final int STATE_ACTION_COMPLETE_BG = 5;
    //debug
    public static final boolean DEBUG_PACKAGE = false;
    public static final boolean CAN_SHOW_CROSS_PROMO = true;
    public static final String MORE_APP_LINK = "MORE_APP_LINK";
    public static final String STORE_NAME = "STORE_NAME";
    /**
     * Values for the clicked-status parameter: KPCrossViewController puts HAS_INTERNET or
     * NO_INTERNET on a click, and NO_APP when there is no item to show.
     */
    public static final String HAS_INTERNET = "has_internet";
    public static final String NO_INTERNET = "no_internet";
    public static final String NO_APP = "no_app";
    public static final String GLOBAL_CROSS_PROMO_COUNT = "GLOBAL_CROSS_PROMO_COUNT";
    public static final String CROSS_PROMO_VALUE = "CROSS_PROMO_VALUE";
    public static final String CROSS_PROMO_COUNTER = "CROSS_PROMO_COUNTER";
    public static final String CROSS_PROMO_COUNT = "CROSS_PROMO_COUNT";

    /**
     * One of these two impression events is logged each time a non-empty promo list is shown,
     * chosen by whether a network is present.
     */
    public static final String KEY_ONLINE_IMPRESSION = "online_impr_count";
    public static final String KEY_OFFLINE_IMPRESSION = "offline_impr_count";
    public static final String KEY_APP_OPENED = "user_opened_app";
    public static final String KEY_APP_OPENED_COUNT = "opened_app_count";
    public static final String KEY_APP_STARTED = "user_started_app";
    public static final String KEY_APP_STARTED_COUNT = "started_app_count";
    /**
     * KEY_USER_CLICKED_RECORD is the click event name; KEY_USER_CLICKED_FOR carries the item's
     * itemvalue and KEY_USER_CLICKED_STATUS one of the status values above.
     */
    public static final String KEY_USER_CLICKED_RECORD = "user_clicked_record";
    public static final String KEY_USER_CLICKED_FOR = "user_clicked_for";
    public static final String KEY_USER_CLICKED_STATUS = "user_clicked_status";
    public static final String KEY_UTM_REFERRER = "utm_referrer";
    public static final String KEY_UTM_INSTALL_REFERRER = "utm_install_referrer";

    public static final String FIRST_RUN = "FIRST_RUN";
    public static final String SYNC_BACKGROUND = "SYNC_BACKGROUND";
    public static final String SYNC_DONE = "SYNC_DONE";
    public static final String NO_BRAND = "nobrand";
    public static final String NO_MODEL = "nomodel";
    public static final String NO_CARRIER = "nocarrier";
    public static final String NO_TIMEZONE = "notimezone";

    public static final String USER_RATE_GIVEN = "USER_RATE_GIVEN";
    public static final String USER_UNIQUE_ID = "USER_UNIQUE_ID";
}
