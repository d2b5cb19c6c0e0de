/*
 * Show requests go through onRequestToShowInterstitialAd. It raises a counter that is written back
 * to preferences, shows whichever ad is already loaded once the count reaches the remote
 * frequency, and then calls preload to refill. Loads run through loadAdmob and loadFan, each told
 * whether a failed load should start the other network, and each run ends in onLoadFinished. The
 * loading flag keeps preload from starting a second run, and showWhenLoaded marks a load started
 * by showAdmobInterstitialAd, so its end closes the wait dialog and shows the ad. Calling
 * updateEventCounterFromSharedPref before the first request makes the count resume from the stored
 * value instead of restarting at 0.
 */
package com.draranor.audio_video_manager.adController;

import android.content.Context;

import com.draranor.audio_video_manager.utilities.SharedPref;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Keeps an interstitial preloaded from AdMob or Audience Network (the one the priority policy
 * names first, then the other), counts the requests to show one in the preferences, and shows
 * the ad on every n-th request, n being the remote interstitial frequency.
 */
public class KPInterstitialController {
    private final Context context;
    private final String admobInterstitialId;
    private final String fanInterstitialId;
    private final int adPriorityPolicy;
    private AdPreloadTaskListener preloadTaskListener;
    private InterstitialAd admobInterstitialAd;
    private com.facebook.ads.InterstitialAd fanInterstitialAd;
    /**
     * Set by preload and cleared in onLoadFinished; the direct load in showAdmobInterstitialAd
     * does not set it.
     */
    private boolean loading;
    /**
     * Set only by showAdmobInterstitialAd; the next onLoadFinished closes the wait dialog, shows a
     * loaded ad and clears it.
     */
    private boolean showWhenLoaded;
    /**
     * Requests since the last shown ad; it persists across sessions through preferences.
     */
    private int eventCounter;

    /**
     * Copies the ids and policy only; nothing loads until the first request calls preload.
     */
    private KPInterstitialController(Builder builder) {
        context = builder.context;
        admobInterstitialId = builder.admobInterstitialId;
        fanInterstitialId = builder.fanInterstitialId;
        adPriorityPolicy = builder.adPriorityPolicy;
    }

    public void setAdPreloadTaskListener(AdPreloadTaskListener listener) {
        preloadTaskListener = listener;
    }

    public void updateEventCounterFromSharedPref(Context context) {
        eventCounter = SharedPref.getFullScreenAdFreqCounter(context);
    }

    /**
     * Counts one request; on the n-th the loaded ad is shown and the count starts again.
     */
    public void onRequestToShowInterstitialAd(Context context) {
        // With frequency 3 and a stored count of 1: this request makes 2 and nothing shows; the
        // next makes 3, and if an ad is loaded it is shown and the count drops to 0. With no ad
        // loaded the count stays at or above 3, so the first later request that finds a loaded ad
        // shows it.
        eventCounter++;
        long frequency = KPAdIDRetriever.getInstance().getInterstitialAdFreq(context);
        if (eventCounter >= frequency && showLoadedAd()) {
            eventCounter = 0;
        }
        // Saved on every request, including the reset to 0, so the count survives a restart.
        SharedPref.updateFullScreenAdFreqCounter(context, eventCounter);
        // Returns at once if a load is running or an ad is still loaded.
        preload();
    }

    /**
     * Shows the AdMob ad now, or waits for it behind the wait dialog.
     */
    public void showAdmobInterstitialAd(Context context) {
        if (isAdmobLoaded()) {
            admobInterstitialAd.show();
            return;
        }
        // loadAdmob(false) gives no fallback, so a failed AdMob load ends in
        // onLoadFinished(false), which closes the dialog without showing anything.
        showWhenLoaded = true;
        if (preloadTaskListener != null) preloadTaskListener.showWaitDialog(context);
        loadAdmob(false);
    }

    private boolean isAdmobLoaded() {
        return admobInterstitialAd != null && admobInterstitialAd.isLoaded();
    }

    private boolean isFanLoaded() {
        return fanInterstitialAd != null && fanInterstitialAd.isAdLoaded();
    }

    /**
     * When both networks have an ad, AdMob's is shown first.
     */
    private boolean showLoadedAd() {
        if (isAdmobLoaded()) {
            admobInterstitialAd.show();
            return true;
        }
        if (isFanLoaded()) {
            fanInterstitialAd.show();
            return true;
        }
        return false;
    }

    private void preload() {
        if (loading || isAdmobLoaded() || isFanLoaded()) return;
        loading = true;
        // Any value other than the FAN-first policy, including an unknown one, tries AdMob first.
        if (adPriorityPolicy == ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST) loadFan(true);
        else loadAdmob(true);
    }

    private void onLoadFinished(boolean loaded) {
        loading = false;
        if (preloadTaskListener != null && showWhenLoaded) preloadTaskListener.dismissWaitDialog();
        if (showWhenLoaded && loaded) showLoadedAd();
        showWhenLoaded = false;
    }

    private void loadAdmob(final boolean fallBackToOther) {
        // Each load builds a fresh ad object and drops the reference to the previous one.
        admobInterstitialAd = new InterstitialAd(context);
        admobInterstitialAd.setAdUnitId(admobInterstitialId);
        admobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                onLoadFinished(true);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The fallback load gets false, so a run stops after at most two tries, one per
                // network.
                if (fallBackToOther) loadFan(false);
                else onLoadFinished(false);
            }

            @Override
            public void onAdClicked() {
                // Clicks on either network go through the same click check.
                KPUtils.validateClick(context);
            }
        });
        admobInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void loadFan(final boolean fallBackToOther) {
        fanInterstitialAd = new com.facebook.ads.InterstitialAd(context, fanInterstitialId);
        fanInterstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                if (fallBackToOther) loadAdmob(false);
                else onLoadFinished(false);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                onLoadFinished(true);
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                KPUtils.validateClick(context);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });
        fanInterstitialAd.loadAd();
    }

    public interface AdPreloadTaskListener {
        void dismissWaitDialog();

        void showWaitDialog(Context context);
    }

    public static class Builder {
        private final Context context;
        private String admobInterstitialId;
        private String fanInterstitialId;
        private int adShowPolicy;
        /**
         * Without setAdPriorityPolicy, AdMob is tried first.
         */
        private int adPriorityPolicy = ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdmobInterstitialId(String id) {
            admobInterstitialId = id;
            return this;
        }

        public Builder setFanInterstitialId(String id) {
            fanInterstitialId = id;
            return this;
        }

        public Builder setAdShowPolicy(int policy) {
            adShowPolicy = policy;
            return this;
        }

        public Builder setAdPriorityPolicy(int policy) {
            adPriorityPolicy = policy;
            return this;
        }

        public KPInterstitialController build() {
            return new KPInterstitialController(this);
        }
    }
}
