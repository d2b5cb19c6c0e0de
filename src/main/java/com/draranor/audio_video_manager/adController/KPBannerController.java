/*
 * Fills a holder view with a single banner, trying two ad networks in the order the priority
 * policy sets. requestBannerAds starts with the preferred network and fallBackToOther true; a
 * failure tries the other network with false, and a second failure gives the holder to the
 * cross-promotion banner, so at most two network requests are made per call. A loaded banner
 * replaces whatever the holder showed, and the owner forwards pause, resume and destroy to the
 * created views.
 */
package com.draranor.audio_video_manager.adController;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cyvirex.promolab.MRCrossBannerController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Loads a banner into the holder from AdMob or Audience Network, the one the priority policy
 * names first; when both fail the holder shows the cross-promotion banner.
 */
public class KPBannerController {
    /**
     * The ids, policy and holder are fixed by the Builder; the two view fields are set only once
     * their network is tried, so either may stay null.
     */
    private final Context context;
    private final String admobBannerId;
    private final String fanBannerId;
    private final int adPriorityPolicy;
    private final ViewGroup bannerHolder;
    private AdView admobAdView;
    private com.facebook.ads.AdView fanAdView;

    private KPBannerController(Builder builder) {
        context = builder.context;
        admobBannerId = builder.admobBannerId;
        fanBannerId = builder.fanBannerId;
        adPriorityPolicy = builder.adPriorityPolicy;
        bannerHolder = (ViewGroup) builder.bannerHolder;
    }

    public void requestBannerAds() {
        // Only the Audience Network first policy starts there; any other value, including the
        // Builder's default, starts with AdMob.
        if (adPriorityPolicy == ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST) {
            loadFanBanner(true);
        } else {
            loadAdmobBanner(true);
        }
    }

    private void loadAdmobBanner(final boolean fallBackToOther) {
        admobAdView = new AdView(context);
        admobAdView.setAdSize(AdSize.BANNER);
        admobAdView.setAdUnitId(admobBannerId);
        admobAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                show(admobAdView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Falls back only once: the second loader is created with false, so its failure
                // ends in cross-promotion instead of bouncing between the networks.
                if (fallBackToOther) loadFanBanner(false);
                else showCrossPromotion();
            }

            @Override
            public void onAdClicked() {
                // Clicks from both networks go through the same KPUtils check.
                KPUtils.validateClick(context);
            }
        });
        admobAdView.loadAd(new AdRequest.Builder().build());
    }

    private void loadFanBanner(final boolean fallBackToOther) {
        fanAdView = new com.facebook.ads.AdView(context, fanBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        fanAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                if (fallBackToOther) loadAdmobBanner(false);
                else showCrossPromotion();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                show(fanAdView);
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                KPUtils.validateClick(context);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });
        fanAdView.loadAd();
    }

    private void show(View banner) {
        // Clearing first means the holder never stacks a new banner on top of an earlier one.
        bannerHolder.removeAllViews();
        bannerHolder.addView(banner);
        bannerHolder.setVisibility(View.VISIBLE);
    }

    private void showCrossPromotion() {
        new MRCrossBannerController(context).loadMRBannerController(bannerHolder);
    }

    public void onBannerPause() {
        // Only the AdMob view is paused and resumed here; the Audience Network view is handled
        // only on destroy.
        if (admobAdView != null) admobAdView.pause();
    }

    public void onBannerResume() {
        if (admobAdView != null) admobAdView.resume();
    }

    public void onBannerDestroy() {
        // Each view is destroyed only if its network was tried; the owner calls this when the
        // banner's host goes away.
        if (admobAdView != null) admobAdView.destroy();
        if (fanAdView != null) fanAdView.destroy();
    }

    public static class Builder {
        private final Context context;
        private String admobBannerId;
        private String fanBannerId;
        private String fanNativeBannerId;
        /**
         * AdMob first is used when setAdPriorityPolicy is never called.
         */
        private int adPriorityPolicy = ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST;
        private View bannerHolder;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdmobBannerId(String id) {
            admobBannerId = id;
            return this;
        }

        public Builder setFanBannerId(String id) {
            fanBannerId = id;
            return this;
        }

        /**
         * The native banner format is not shown by this controller; the id is kept with the
         * others.
         */
        public Builder setFanNativeBannerId(String id) {
            fanNativeBannerId = id;
            return this;
        }

        public Builder setAdPriorityPolicy(int policy) {
            adPriorityPolicy = policy;
            return this;
        }

        public Builder setBannerHolder(View holder) {
            bannerHolder = holder;
            return this;
        }

        public KPBannerController build() {
            // Only the holder is checked here; the ids are passed on without validation.
            if (bannerHolder == null) throw new IllegalStateException("A banner holder is needed");
            return new KPBannerController(this);
        }
    }
}
