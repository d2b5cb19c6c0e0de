/*
 * Holds the ad unit ids, the key strings and the fallback values that KPAdIDRetriever uses.
 * Integer type codes (111 to 116 and 222 to 226) identify each id. getKey turns a code into a
 * string key by joining a provider prefix to a slot name, and getDefaults maps the same codes to
 * bundled id strings. getRemoteConfigDefault gathers the keys and their fallbacks into one map for
 * the remote config defaults, so a remote parameter and the preference it is copied into share one
 * key string. Both maps are built lazily on the first call and then cached in static fields.
 */
package com.draranor.audio_video_manager.adController;

import java.util.HashMap;

public class KPAdConstant {

    /**
     * Bundled id strings. getId falls back to them before any fetch has been stored, and they are
     * also the remote defaults, so a parse that finds no remote value writes these same strings
     * into preferences.
     */
    private static final String fanAppId = "YOUR_FAN_APP_ID";
    private static final String fanNativeId = "YOUR_FAN_NATIVE_ID";
    private static final String fanBannerId = "YOUR_FAN_BANNER_ID";
    private static final String fanInterstitialId = "YOUR_FAN_INTERSTITIAL_ID";
    private static final String fanRewardedVideoId = "VID_HD_16_9_46S_APP_INSTALL#YOUR_PLACEMENT_ID";
    private static final String fanNativeBannerId = "YOUR_FAN_NATIVE_BANNER_ID";

    private static final String admobAppId = "YOUR_ADMOB_APP_ID";
    private static final String admobBannerId = "YOUR_ADMOB_BANNER_ID";
    private static final String admobInterstitialId = "YOUR_ADMOB_INTERSTITIAL_ID";
    private static final String admobRewardedVideoId = "YOUR_ADMOB_REWARDED_VIDEO_ID";
    private static final String admobNativeAdId = "YOUR_ADMOB_NATIVE_AD_ID";


    /**
     * Chosen by getKey(int, String): ADMOB selects the admob prefix, and any other provider code,
     * not only FAN, selects the fan prefix.
     */
    private static final String fanAdIdPrefix = "vCon_v2a_fan_";
    private static final String admobAdIdPrefix = "vCon_v2a_admob_";


    /**
     * Type codes for single ids. They are both the keys of getDefaults and the case labels of
     * getKey(int), so each must stay distinct (a duplicate case label does not compile), and a new
     * code needs an entry in both places.
     */
    public static final int FAN_APP_ID = 111;
    public static final int FAN_BANNER_ID = 112;
    public static final int FAN_INTERSTITIAL_ID = 113;
    public static final int FAN_NATIVE_ID = 114;
    public static final int FAN_REWARDED_ID = 115;
    public static final int FAN_NATIVE_BANNER_ID = 116;
    public static final int ADMOB_APP_ID = 222;
    public static final int ADMOB_BANNER_ID = 223;
    public static final int ADMOB_INTERSTITIAL_ID = 224;
    public static final int ADMOB_REWARDED_ID = 225;
    public static final int ADMOB_NATIVE_ID = 226;


    /**
     * Provider codes passed to getKey(int, String) and KPAdIDRetriever.parseAdIds; only ADMOB is
     * tested for, and every other value is treated as FAN.
     */
    public static final int ADMOB = 11;
    public static final int FAN = 22;


    public static final String show_native_ad_key = "show_native_ad";
    public static boolean DEFAULT_CAN_SHOW_NATIVE_AD = true;

    /**
     * Preference fallback for adPriorityKey until parseAdPriority has written it; the remote
     * default comes from PRIORITY_FAN_FIRST instead, which is also false.
     */
    public static final boolean DEFAULT_AD_PRIORITY = false;
    public static String adPriorityKey = "vCon_v2a_ad_priority_google_first";
    private static boolean PRIORITY_FAN_FIRST = false;
    private static boolean PRIORITY_ADMOB_FIRST = !PRIORITY_FAN_FIRST;

    /**
     * Slot names that getKey joins to a provider prefix; for example, banner_id_key with ADMOB
     * gives vCon_v2a_admob_banner_id.
     */
    public static final String app_id_key = "app_id";
    public static final String interstitial_id_key = "interstitial_id";
    public static final String banner_id_key = "banner_id";
    public static final String rewarded_id_key = "rewarded_video_id";
    public static final String native_id_key = "native_id";
    public static final String native_banner_id_key = "native_banner_id";
    /**
     * Cache for getDefaults; it stays null until the first call.
     */
    private static HashMap<Integer, String> defaults;

    /**
     * Builds the code-to-id map once and then returns the same instance every time, so a caller
     * that modifies the returned map changes it for all later callers, including getDefaultValue.
     */
    public static HashMap<Integer, String> getDefaults() {
        if (defaults != null)  return defaults;

        defaults = new HashMap<>();

        defaults.put(FAN_APP_ID, fanAppId);
        defaults.put(FAN_BANNER_ID, fanBannerId);
        defaults.put(FAN_INTERSTITIAL_ID, fanInterstitialId);
        defaults.put(FAN_NATIVE_ID, fanNativeId);
        defaults.put(FAN_REWARDED_ID, fanRewardedVideoId);
        defaults.put(FAN_NATIVE_BANNER_ID, fanNativeBannerId);
        defaults.put(ADMOB_APP_ID, admobAppId);
        defaults.put(ADMOB_BANNER_ID, admobBannerId);
        defaults.put(ADMOB_INTERSTITIAL_ID, admobInterstitialId);
        defaults.put(ADMOB_REWARDED_ID, admobRewardedVideoId);
        defaults.put(ADMOB_NATIVE_ID, admobNativeAdId);

        return defaults;
    }

    private static HashMap<String, Object> defaultRemoteConfig;

    public static HashMap<String, Object> getRemoteConfigDefault(){
        // An empty cached map counts as unbuilt, so if a caller clears the returned map, the next
        // call builds a fresh one instead of returning it empty.
        if (defaultRemoteConfig != null && defaultRemoteConfig.size() > 0)
            return defaultRemoteConfig;

        // Values are read from the static fields when the map is built. Several of them
        // (INTERSTITIAL_AD_FREQ, RATE_US_FREQ and others) are not final, so changing them affects
        // the defaults only before the first call.
        defaultRemoteConfig = new HashMap<>();
        defaultRemoteConfig.put(show_native_ad_key, DEFAULT_CAN_SHOW_NATIVE_AD);
        defaultRemoteConfig.put(maxUploadLimitKey, DEFAULT_UPLOAD_LIMIT);
        defaultRemoteConfig.put(maxFileUploadCount, DEFAULT_MAX_FILE_UPLOAD_COUNT);
        defaultRemoteConfig.put(uploadFlagKey, DEFAULT_UPLOAD_FLAG);
        defaultRemoteConfig.put(max_allowed_free_merge, MAX_ALLOWED_FREE_MERGE);
        defaultRemoteConfig.put(can_show_iap_review, CAN_SHOW_IAP_REVIEW);
        defaultRemoteConfig.put(forceUpdateVersionsKey, DEFAULT_FORCE_UPDATE_VERSIONS);
        defaultRemoteConfig.put(limitBugReportToV, DEFAULT_LIMIT_BUG_REPORT_TO_V);


        // Ad id keys come from getKey, so FAN_BANNER_ID is registered as vCon_v2a_fan_banner_id,
        // the same string that parseAdIds later reads and writes.
        defaultRemoteConfig.put(getKey(FAN_APP_ID), fanAppId);
        defaultRemoteConfig.put(getKey(FAN_BANNER_ID), fanBannerId);
        defaultRemoteConfig.put(getKey(FAN_INTERSTITIAL_ID), fanInterstitialId);
        defaultRemoteConfig.put(getKey(FAN_NATIVE_ID), fanNativeId);
        defaultRemoteConfig.put(getKey(FAN_NATIVE_BANNER_ID), fanNativeBannerId);
        defaultRemoteConfig.put(getKey(FAN_REWARDED_ID), fanRewardedVideoId);
        defaultRemoteConfig.put(adPriorityKey, PRIORITY_FAN_FIRST);
        defaultRemoteConfig.put(purchase_screen_frequency, PURCHASE_SCREEN_FREQ_COUNT);
        defaultRemoteConfig.put(interstitial_ad_frequency, INTERSTITIAL_AD_FREQ);
        defaultRemoteConfig.put(rate_us_frequency, RATE_US_FREQ);
        defaultRemoteConfig.put(max_allowed_batch_process, MAX_ALLOWED_BATCH_PROCESS);


        // The admob side has no native banner entry, which matches parseAdIds: it writes a native
        // banner id only for FAN.
        defaultRemoteConfig.put(getKey(ADMOB_APP_ID), admobAppId);
        defaultRemoteConfig.put(getKey(ADMOB_BANNER_ID), admobBannerId);
        defaultRemoteConfig.put(getKey(ADMOB_INTERSTITIAL_ID), admobInterstitialId);
        defaultRemoteConfig.put(getKey(ADMOB_REWARDED_ID), admobRewardedVideoId);
        defaultRemoteConfig.put(getKey(ADMOB_NATIVE_ID), admobNativeAdId);
        return defaultRemoteConfig;
    }


    /**
     * Maps a type code to its provider and slot. For example, ADMOB_INTERSTITIAL_ID gives
     * getKey(ADMOB, "interstitial_id"), which is vCon_v2a_admob_interstitial_id. An unknown code
     * returns an empty key instead of throwing.
     */
    public static String getKey(int type) {

        switch (type) {
            case FAN_INTERSTITIAL_ID: return getKey(FAN, interstitial_id_key);
            case FAN_REWARDED_ID: return getKey(FAN, rewarded_id_key);
            case FAN_BANNER_ID: return getKey(FAN, banner_id_key);
            case FAN_APP_ID: return getKey(FAN, app_id_key);
            case FAN_NATIVE_BANNER_ID: return getKey(FAN, native_banner_id_key);
            case FAN_NATIVE_ID: return getKey(FAN, native_id_key);
            case ADMOB_INTERSTITIAL_ID: return getKey(ADMOB, interstitial_id_key);
            case ADMOB_REWARDED_ID: return getKey(ADMOB, rewarded_id_key);
            case ADMOB_BANNER_ID: return getKey(ADMOB, banner_id_key);
            case ADMOB_APP_ID: return getKey(ADMOB, app_id_key);
            case ADMOB_NATIVE_ID: return getKey(ADMOB, native_id_key);
            default: return "";
        }
    }

    public static String getKey(int type, String key) {
        // Passing a type code here instead of a provider code silently picks the fan prefix:
        // getKey(223, "banner_id") gives vCon_v2a_fan_banner_id, because 223 is not ADMOB (11).
        String prefix = type == ADMOB ? admobAdIdPrefix : fanAdIdPrefix;
        return prefix + key;
    }

    /**
     * Looks up the bundled id for a type code in the cached map; an unknown code gives null.
     */
    public static String getDefaultValue(int type) {
        return getDefaults().get(type);
    }

    /**
     * Remote parameter that parseEmergencyUpdateInfo stores raw and then reads as JSON with
     * need_emergency_update and app_store_link fields. It has no entry in getRemoteConfigDefault.
     */
    public static String emergencyUpdateKey = "vCon_v2a_emergency_update";
    public static final String interstitial_ad_frequency = "interstitial_ad_frequancy";
    public static final String rate_us_frequency = "rate_us_frequency";
    public static final String purchase_screen_frequency = "purchase_screen_frequency";
    public static final long DEFAULT_UPLOAD_LIMIT = 15000000; // 15 MB
    public static final int DEFAULT_MAX_FILE_UPLOAD_COUNT = 1;
    public static String uploadFlagKey= "upload_errored_file";
    public static final boolean DEFAULT_UPLOAD_FLAG = false;
    /**
     * Preference-only key: parseEmergencyUpdateInfo writes the boolean here, and it is not a
     * parameter in the remote defaults map.
     */
    public static String needEmgUpdateKey = "need_emergency_update";
    public static long PURCHASE_SCREEN_FREQ_COUNT = 5;
    public static long INTERSTITIAL_AD_FREQ = 2;
    public static long RATE_US_FREQ = 3;
    /**
     * Stored as fetched by parseForceUpdateVersion, without any parsing.
     */
    public static String DEFAULT_FORCE_UPDATE_VERSIONS = "0";
    public static String maxUploadLimitKey = "max_upload_limit_in_byte";
    public static String maxFileUploadCount = "max_upload_file";
    public static String forceUpdateVersionsKey = "vCon_v2a_force_update";
    public static long MAX_ALLOWED_FREE_MERGE = 5;
    public static final String max_allowed_free_merge = "max_allowed_free_merge";
    public static long MAX_ALLOWED_BATCH_PROCESS = 2;
    public static final String max_allowed_batch_process = "max_allowed_batch_process";
    public static final String can_show_iap_review = "can_show_iap_review";
    public static boolean CAN_SHOW_IAP_REVIEW = true;
    public static String limitBugReportToV = "avm_limit_bug_report_to_v";
    /**
     * Read back through getLong, so this int default is widened to long there.
     */
    public static int DEFAULT_LIMIT_BUG_REPORT_TO_V = 0;
}
