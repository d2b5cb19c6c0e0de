/*
 * Copies Firebase Remote Config values into the app's default SharedPreferences and serves them
 * back through typed getters. initFirebaseConfig is the entry point: on a worker thread it creates
 * the remote config with a 12-hour minimum fetch interval and the defaults from KPAdConstant, then
 * calls fetchAdUpdateInfo. That method runs fetchAndActivate and, when new values were activated,
 * calls parseIds, which writes each value on another thread to a preference with the same key
 * string. The public getters read only preferences and fall back to KPAdConstant defaults, so they
 * work before a fetch, after one, or when Firebase is absent. getInstance hands out one shared
 * object.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.draranor.audio_video_manager.adController.KPAdConstant.*;

public class KPAdIDRetriever {

    /**
     * Created lazily by getInstance; the private constructor leaves getInstance as the only place
     * an instance is made.
     */
    private static KPAdIDRetriever kpAdIDRetriever;
    /**
     * Null until the worker thread in initFirebaseConfig assigns it. getString and getBool assume
     * it is set, which holds because only the parse steps call them, and those run after a fetch.
     */
    private FirebaseRemoteConfig mRemoteConfig;
    private final String TAG = "AD_ID_RETRIEVER";

    private KPAdIDRetriever() {}

    private void fetchAdUpdateInfo(final Activity activity) {
        // With no remote config yet, this hands off to initFirebaseConfig, which calls back here
        // once the instance exists, so the fetch runs on that second call.
        if (mRemoteConfig == null) {
            initFirebaseConfig(activity);
            return;
        }
        // The listener is registered with the activity, which ties it to that activity's
        // lifecycle. The result is true only when this call activated newly fetched values, so an
        // unchanged or cached config skips parseIds and the stored preferences stay as they were.
        mRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        try {
                            // A failed fetch is ignored and any exception here is swallowed,
                            // leaving the preferences at their earlier values.
                            if (task.isSuccessful() && task.getResult()) {
                                parseIds(activity);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    private long getFetchInterval() {
        // 12 hours is 43 200 seconds; fetches within that window are answered from the remote
        // config cache instead of the network.
        return TimeUnit.HOURS.toSeconds(12);
    }

    /**
     * Remote-config readers used only by the parse steps.
     */
    private String getString(String key) {
        return mRemoteConfig.getString(key);
    }
    private boolean getBool(String key) {
        return mRemoteConfig.getBoolean(key);
    }
    private String getIdFromPref(Context context, String key, String _default) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, _default);
    }
    /**
     * Resolves a type code to its preference key and bundled fallback. For example, FAN_BANNER_ID
     * reads vCon_v2a_fan_banner_id and returns fanBannerId until a parse has stored a fetched
     * value.
     */
    public String getId(Context context, int type) {
        return getIdFromPref(context, getKey(type), getDefaultValue(type));
    }
    public boolean getAdPriority(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(adPriorityKey, DEFAULT_AD_PRIORITY);
    }

    /**
     * Stored as a long by parseMaxUploadLimit; until then the fallback is 15 000 000 bytes.
     */
    public long getMaxUploadLimit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(maxUploadLimitKey, DEFAULT_UPLOAD_LIMIT);
    }

    /**
     * Read with getInt because parseMaxFileUploadCount writes an int. SharedPreferences throws
     * ClassCastException when the stored type differs, so the reader and writer types must change
     * together.
     */
    public int getMaxUploadFileCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(maxFileUploadCount, DEFAULT_MAX_FILE_UPLOAD_COUNT);
    }

    public long getRateUsDialogFreq(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(rate_us_frequency, RATE_US_FREQ);
    }

    public long getInterstitialAdFreq(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(interstitial_ad_frequency, KPAdConstant.INTERSTITIAL_AD_FREQ);
    }

    public long getPurchaseScreenFreq(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(purchase_screen_frequency, PURCHASE_SCREEN_FREQ_COUNT);
    }

    public boolean canUploadErroredFile(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(uploadFlagKey, DEFAULT_UPLOAD_FLAG);
    }

    public boolean canShowNativeAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(show_native_ad_key, DEFAULT_CAN_SHOW_NATIVE_AD);
    }

    public long getMaxAllowedFreeMerge(Context context) {
        long result = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(max_allowed_free_merge, MAX_ALLOWED_FREE_MERGE);
        return result;
    }

    /**
     * Written as a long by parseLimitBugReportToV, so getLong is needed even though the default is
     * an int.
     */
    public long getLimitBugReportToV(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(limitBugReportToV, DEFAULT_LIMIT_BUG_REPORT_TO_V);
    }

    public boolean canShowIapReview(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(can_show_iap_review, CAN_SHOW_IAP_REVIEW);
    }

    public long getMaxAllowedBatchProcess(Context context) {
        long result = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(max_allowed_batch_process, MAX_ALLOWED_BATCH_PROCESS);
        return result;
    }

    /**
     * Runs on a new thread. If no FirebaseApp has been initialised it returns without setting
     * mRemoteConfig, and every getter stays on its fallback value. Calling it again is possible,
     * since fetchAdUpdateInfo sends work back here while mRemoteConfig is null.
     */
    public void initFirebaseConfig(final Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (FirebaseApp.getApps(activity).isEmpty()) return;
                mRemoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(getFetchInterval())
                        .build();
                mRemoteConfig.setConfigSettingsAsync(configSettings);
                // The defaults map holds a key for every value the parse steps read except
                // emergencyUpdateKey.
                mRemoteConfig.setDefaultsAsync(getRemoteConfigDefault());
                fetchAdUpdateInfo(activity);
            }
        })).start();

    }

    /**
     * Each writer uses commit(), which writes to disk synchronously and blocks the calling thread;
     * they are called only from the parse steps on the worker thread started by parseIds.
     */
    private void writeIntInPref(Context context, String key, int val) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(key, val)
                .commit();
    }
    // region: private firebase config helpers
    private void writeLongInPref(Context context, String key, long val) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(key, val)
                .commit();
    }
    private void writeStringInPref(Context context, String key, String val) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(key, val)
                .commit();
    }
    private void writeBoolInPref(Context context, String key, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(key, val)
                .commit();
    }


    /**
     * Parse order matters: an exception in one step stops the rest, so the ad ids and priority are
     * stored first. The exception is only printed, so it does not end the process.
     */
    private void parseIds(final Context _context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread because the activity-scoped onComplete callback that
                // calls parseIds runs on the main thread, and each step performs a blocking
                // commit.
                try {
                    parseAdIds(_context, ADMOB);
                    parseAdIds(_context, FAN);
                    parseAdPriority(_context);
                    parseUploadFlag(_context);
                    // This step and the next parse strings themselves and throw
                    // NumberFormatException on a non-numeric remote value. That leaves the
                    // native-ad, update, frequency and limit settings from this fetch unwritten.
                    parseMaxUploadLimit(_context);
                    parseMaxFileUploadCount(_context);
                    parseShowNativeAdOrNot(_context);
                    parseForceUpdateVersion(_context);
                    parseEmergencyUpdateInfo(_context);
                    parsePurchaseScreenFreq(_context);
                    parseInterstitialAdFreq(_context);
                    parseRateUsDialogFreq(_context);
                    parseMaxAllowedBatchProcess(_context);
                    parseMaxAllowedFreeMerge(_context);
                    parseLimitBugReportToV(_context);
                    parseCanShowIapReview(_context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    private void parseCanShowIapReview(Context _context) {
        // Boolean settings are copied directly through the remote config's getBoolean, with no
        // conversion done here.
        writeBoolInPref(_context, can_show_iap_review, getBool(can_show_iap_review));
    }

    private void parseLimitBugReportToV(Context _context) {
        long limitBugReportToV = mRemoteConfig.getLong(KPAdConstant.limitBugReportToV);
        writeLongInPref(_context, KPAdConstant.limitBugReportToV, limitBugReportToV);
    }

    private void parseMaxAllowedFreeMerge(Context _context) {
        long max_allowed_free_merge = mRemoteConfig.getLong(KPAdConstant.max_allowed_free_merge);
        writeLongInPref(_context, KPAdConstant.max_allowed_free_merge, max_allowed_free_merge);
    }

    private void parseMaxAllowedBatchProcess(Context _context) {
        long max_allowed_batch_process = mRemoteConfig.getLong(KPAdConstant.max_allowed_batch_process);
        writeLongInPref(_context, KPAdConstant.max_allowed_batch_process, max_allowed_batch_process);
    }

    /**
     * Unlike parseMaxUploadLimit, the numeric steps here read through the remote config's getLong
     * instead of parsing a string themselves.
     */
    private void parseRateUsDialogFreq(Context _context) {
        long rate_us = mRemoteConfig.getLong(KPAdConstant.rate_us_frequency);
        writeLongInPref(_context, KPAdConstant.rate_us_frequency, rate_us);
    }

    private void parseInterstitialAdFreq(Context _context) {
        long interstitial_ad_freq = mRemoteConfig.getLong(KPAdConstant.interstitial_ad_frequency);
        writeLongInPref(_context, KPAdConstant.interstitial_ad_frequency, interstitial_ad_freq);
    }

    private void parsePurchaseScreenFreq(Context _context) {
        long purchase_screen_freq = mRemoteConfig.getLong(KPAdConstant.purchase_screen_frequency);
        writeLongInPref(_context, KPAdConstant.purchase_screen_frequency, purchase_screen_freq);
    }

    private void parseEmergencyUpdateInfo(Context _context) {
        String emgUpdateInfo = getString(emergencyUpdateKey);
        // The raw string is stored before parsing, so the preference holds it even when it is not
        // valid JSON.
        writeStringInPref(_context, emergencyUpdateKey, emgUpdateInfo);

        /* string to json */
        try {

            // Both fields must be present with the right type, or a JSONException is thrown and
            // needEmgUpdateKey keeps its previous value. The exception is caught here, so the
            // later parse steps still run.
            JSONObject jsonObject = new JSONObject(emgUpdateInfo);

            boolean need_emergency_update = jsonObject.getBoolean("need_emergency_update");
            String app_store_link = jsonObject.getString("app_store_link");
            if (app_store_link != null)
                writeBoolInPref(_context, needEmgUpdateKey, need_emergency_update);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseForceUpdateVersion(Context _context) {
        // The version string is stored as fetched, with no parsing.
        String versions = getString(forceUpdateVersionsKey);
        writeStringInPref(_context, forceUpdateVersionsKey, versions);
    }
    private void parseShowNativeAdOrNot(Context _context) {
        writeBoolInPref(_context, show_native_ad_key, getBool(show_native_ad_key));
    }
    private void parseMaxFileUploadCount(Context _context) {
        // The remote value is read as a string and parsed, so "3" becomes 3; a non-numeric value
        // throws and ends parseIds at this step.
        int _fileUploadCount = Integer.parseInt(getString(maxFileUploadCount));
        writeIntInPref(_context, maxFileUploadCount, _fileUploadCount);
    }
    private void parseMaxUploadLimit(Context _context) {
        long _uploadLimit = Long.parseLong(getString(maxUploadLimitKey));
        writeLongInPref(_context, KPAdConstant.maxUploadLimitKey, _uploadLimit);
    }
    private void parseUploadFlag(Context _context) {
        boolean _uploadFlag = getBool(KPAdConstant.uploadFlagKey);
        writeBoolInPref(_context, KPAdConstant.uploadFlagKey, _uploadFlag);
    }
    /**
     * Builds the six keys from the provider prefix (for FAN, vCon_v2a_fan_app_id through
     * vCon_v2a_fan_native_banner_id) and copies each remote value into the preference of the same
     * name.
     */
    private void parseAdIds(Context _context, int type) {
        String appIdKey = getKey(type, KPAdConstant.app_id_key);
        String bannerIdKey = getKey(type, KPAdConstant.banner_id_key);
        String interstitialKey = getKey(type, KPAdConstant.interstitial_id_key);
        String nativeKey = getKey(type, KPAdConstant.native_id_key);
        String nativeBannerKey = getKey(type, KPAdConstant.native_banner_id_key);
        String rewardedKey = getKey(type, KPAdConstant.rewarded_id_key);

        String appId = getString(appIdKey);
        String bannerId = getString(bannerIdKey);
        String interstitialId = getString(interstitialKey);
        String rewardedId = getString(rewardedKey);
        String nativeId = getString(nativeKey);
        writeStringInPref(_context, appIdKey, appId);
        writeStringInPref(_context, bannerIdKey, bannerId);
        writeStringInPref(_context, interstitialKey, interstitialId);
        writeStringInPref(_context, rewardedKey, rewardedId);
        writeStringInPref(_context, nativeKey, nativeId);
        // Only FAN has a native banner id; for ADMOB that key is built but neither read nor
        // written.
        if (type == FAN) {
            String nativeBannerId = getString(nativeBannerKey);
            writeStringInPref(_context, nativeBannerKey, nativeBannerId);
        }
    }
    private void parseAdPriority(Context _context) {
        boolean _priority = getBool(KPAdConstant.adPriorityKey);
        writeBoolInPref(_context, KPAdConstant.adPriorityKey, _priority);
    }
    // endregion: private firebase config helpers
    public static KPAdIDRetriever getInstance() {
        // Creates the instance on the first call and returns the same one afterwards; the remote
        // config inside is set up only once initFirebaseConfig is called.
        if (kpAdIDRetriever == null) {
            kpAdIDRetriever = new KPAdIDRetriever();
        }
        return kpAdIDRetriever;
    }

}
