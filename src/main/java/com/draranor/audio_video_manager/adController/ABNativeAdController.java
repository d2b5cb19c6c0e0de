/*
 * Singleton controller that preloads one Facebook Audience Network native ad and one AdMob unified
 * native ad, then puts whichever is ready into a screen's ad frame. loadProcessingNativeAd stores
 * the two ad unit ids and starts a request for each network that is neither loading nor loaded.
 * The load listeners clear the processing flags, set the loaded flags and keep the result; the FAN
 * ad is inflated into a view as soon as it arrives. setProcessingNativeAd then reads the priority
 * from Utilities, tries the preferred network first and falls back to the other. Failed FAN loads
 * are retried through a Handler after a delay, unless the shared static pause flag is set.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps at most one loaded ad per network in its fields; the same loaded ad or view is reused
 * across screens until a new request replaces it.
 */
public class ABNativeAdController {

    public static final String TAG = "AbNativeAd";

    /**
     * Matched against Utilities.getAdPriority in setProcessingNativeAd; any value other than the
     * AdMob-first one takes the FAN-first branch.
     */
    public static final int AD_PRIORITY_POLICY_ADMOB_FIRST = 10;
    public static final int AD_PRIORITY_POLICY_FAN_FIRST = 20;

    /**
     * Static, so it is shared by every caller; while true, loadFanNativeAd returns before creating
     * a request, and a pending FAN retry skips its load.
     */
    private static boolean facebookPaused = false;
    private static ABNativeAdController nativeAdController;

    private com.google.android.gms.ads.AdView mAdmobBigAd;
    private com.facebook.ads.NativeAd mFanBigNativeAd;
    private boolean mFanNativeAdLoaded = false;
    private boolean mAdmobBigAdLoaded = false;
    private UnifiedNativeAd mUnifiedNativeAd;
    private View mFanAdView;
    private Handler mHandler;
    /**
     * Set when a request is sent and cleared in the listeners, so that loadProcessingNativeAd and
     * setFanNativeAd do not start a second request for a network that is still loading.
     */
    private boolean processingFanNativeAdRequest;
    private boolean processingAdmobAdRequest;
    private Activity mActivity;
    /**
     * Counts how many times the FAN view has been placed since an AdMob ad was last shown;
     * setAdmobNativeAd resets it to 0, and setFanNativeAd uses it to decide when to give way to
     * AdMob.
     */
    private int fanNativeAdViewCount;
    private Timer retryTimer;
    /**
     * setProcessingNativeAd overwrites this from Utilities on each call, so a value from
     * setAdPriority only holds until the next display.
     */
    private int adPriority = AD_PRIORITY_POLICY_ADMOB_FIRST;
    private String fanAdId, admobAdId;
    /**
     * When false, loadProcessingNativeAd starts no requests and setProcessingNativeAd shows the
     * cross-promo path instead.
     */
    private boolean canShowNativeAd = true;

    /**
     * The context is not kept; the ad ids and the handler are set later by loadProcessingNativeAd.
     */
    private ABNativeAdController(Context context) {
    }


    /**
     * Creates the instance lazily on the first call; the context passed on later calls is ignored.
     */
    public static ABNativeAdController getInstance(Context context) {
        if (nativeAdController == null)
            nativeAdController = new ABNativeAdController(context);
        return nativeAdController;
    }

    /**
     * An Android view can have only one parent, so the ad view is detached from any earlier
     * container before being added, or addView would throw.
     */
    private void adAdmobAd(final FrameLayout adView,
                           com.google.android.gms.ads.AdView adContainerView) {
        if (adContainerView.getParent() != null) {
            ((ViewGroup) adContainerView.getParent()).removeView(adContainerView);
        }
        adView.addView(adContainerView);
    }

    /**
     * Any exception while setting the colour is swallowed, so a display is never aborted by it.
     */
    private void changeBackground(final LinearLayout linearLayout) {
        try {
            linearLayout.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Inflates the medium template with no parent and fills it; a failure while filling is only
     * printed, and the view still replaces the group's children.
     */
    private void displayUnifiedNativeAd(ViewGroup viewGroup, UnifiedNativeAd unifiedNativeAd) {
        UnifiedNativeAdView adView = (UnifiedNativeAdView) ((LayoutInflater)
                viewGroup.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.gnt_medium_layout, null);
        try {
            populateUnifiedNativeAdView(unifiedNativeAd, adView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewGroup.removeAllViews();
        viewGroup.addView(adView);
    }

    /**
     * Click events are passed on to KPUtils.validateClick with the listener's context. No-fill,
     * network and internal errors schedule a retry after 30 * 1000 = 30 000 ms; other error codes
     * schedule nothing.
     */
    private AdListener getAdmobNativeAdListener(final Context context) {
        return new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                KPUtils.validateClick(context);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                if(i==AdRequest.ERROR_CODE_NO_FILL || i==AdRequest
                        .ERROR_CODE_NETWORK_ERROR || i==AdRequest.ERROR_CODE_INTERNAL_ERROR){
                    retryAfterGivenTime(context,true, 30 * 1000);
                }
            }

            @Override
            public void onAdLoaded() {
                processingAdmobAdRequest = false;
                mAdmobBigAdLoaded = true;
            }
        };

    }

    /**
     * Created on first use; a no-argument Handler is bound to the Looper of the calling thread.
     * loadProcessingNativeAd replaces it on each call.
     */
    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    /**
     * Keeps the loaded ad; setAdmobNativeAd needs both the loaded flag and this ad to be non-null
     * before it shows anything.
     */
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener getUnifiedNativeAdLoadedListener() {
        return new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                processingAdmobAdRequest = false;
                mAdmobBigAdLoaded = true;
                mUnifiedNativeAd = unifiedNativeAd;
            }
        };
    }


    /**
     * unregisterView is called first so the ad can be bound to the newly inflated view. The
     * AdChoices view goes at index 0 of its container, and only the call-to-action button is
     * registered as clickable. The finished view is stored in mFanAdView for setFanNativeAd.
     */
    private void inflateNativeAd(com.facebook.ads.NativeAd bigNativeAd, final Context context) {
        bigNativeAd.unregisterView();
        // Inflate adView from XML
        LayoutInflater inflater = LayoutInflater.from(context);
        View adView = inflater.inflate(R.layout.fan_custom_native_ad_layout, null, false);

        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        NativeAdLayout nativeAdLayout = adView.findViewById(R.id.adNativeLayout);
        AdOptionsView adOptionsView = new AdOptionsView(context, bigNativeAd, nativeAdLayout);
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        com.facebook.ads.MediaView nativeAdMedia = (com.facebook.ads.MediaView) adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        // Set the text.
        nativeAdTitle.setText(bigNativeAd.getAdvertiserName());
        nativeAdBody.setText(bigNativeAd.getAdBodyText());
        nativeAdSocialContext.setText(bigNativeAd.getAdSocialContext());
        sponsoredLabel.setText(bigNativeAd.getSponsoredTranslation());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(bigNativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(bigNativeAd.getAdCallToAction());

        // Register the CTA button to listen for clicks.
        List<View> clickableViewList = new ArrayList<>();
        clickableViewList.add(nativeAdCallToAction);

        bigNativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViewList);
        mFanAdView = adView;
    }

    public static boolean isFacebookPaused() {
        return facebookPaused;
    }

    /**
     * Uses admobAdId, so loadProcessingNativeAd must have stored the id before this runs.
     */
    private void loadAdmobNativeAd(final Context context) {
        processingAdmobAdRequest = true;

        AdLoader adLoader = new AdLoader.Builder(context, admobAdId)
                .forUnifiedNativeAd(getUnifiedNativeAdLoadedListener())
                .withAdListener(getAdmobNativeAdListener(context))
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns without a request on a null context or while FAN is paused. Each call creates a new
     * NativeAd and replaces mFanBigNativeAd, which the load callback checks against.
     */
    private void loadFanNativeAd(final Context context) {
        if (context == null){
            return;
        }
        if(isFacebookPaused()){
            return;
        }
        processingFanNativeAdRequest = true;
        mFanBigNativeAd = new com.facebook.ads.NativeAd(context, fanAdId);
        NativeAdListener nativeAdListener = new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // The request is over whatever the error, so a later call can load again.
                processingFanNativeAdRequest = false;
                // No-fill, server, internal and network errors retry after 30 000 ms; a
                // load-too-frequently error waits 30 * 60 * 1000 = 1 800 000 ms (30 minutes); any
                // other code schedules no retry.
                if(adError.getErrorCode()==AdError.NO_FILL_ERROR_CODE ||
                        adError.getErrorCode() == AdError.SERVER_ERROR_CODE ||
                        adError.getErrorCode()==AdError.INTERNAL_ERROR_CODE ||
                  adError.getErrorCode()==AdError.NETWORK_ERROR_CODE){
                    retryAfterGivenTime(context,false, 30 * 1000);
                } else if(adError.getErrorCode() == AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE){
                    retryAfterGivenTime(context,false, 30 * 60 * 1000);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
               try
                {
                    // Ignores a callback from an earlier NativeAd object that a newer request has
                    // already replaced.
                    if (mFanBigNativeAd == null || mFanBigNativeAd != ad)   return;

                    processingFanNativeAdRequest = false;
                    // The loaded flag is set only after inflation succeeds; if inflation throws,
                    // the exception is swallowed, the flag stays false and the processing flag is
                    // already cleared, so a later loadProcessingNativeAd call requests again.
                    inflateNativeAd(mFanBigNativeAd, context);
                    mFanNativeAdLoaded = true;
                } catch (Exception e)
                {
                    return;
                }
            }
            @Override
            public void onAdClicked(Ad ad) {
                KPUtils.validateClick(context);
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        mFanBigNativeAd.loadAd(mFanBigNativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
    }

    /**
     * Binds each asset view to the ad view, writes the headline, hides every optional asset whose
     * value is null and shows the rest, then calls setNativeAd once all assets are set.
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView
            adView) {
        // Set the media view.
        adView.setMediaView((com.google.android.gms.ads.formats.MediaView) adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));


        // The headline is guaranteed to be in every UnifiedNativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            adView.getBodyView().setSelected(true);
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad. One will always be provided, even if the ad doesn't
        // have a video asset.
        VideoController vc = nativeAd.getVideoController();

        if (vc.hasVideoContent()) {
            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    // Publishers should allow native ads to complete video playback before
                    // refreshing or replacing them with another ad in the same UI location.
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Posts the retry on the handler after delay milliseconds. For FAN the pause flag is checked
     * again when the runnable runs, since it can change between scheduling and running. Exceptions
     * from the load are swallowed.
     */
    private void retryAfterGivenTime(final Context context, final boolean isAdmob,
                                     final int delay) {




        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try{
                    if(isAdmob){
                        // Admob native ads are not reloaded on retry.
                    } else if(!isFacebookPaused()){
                        loadFanNativeAd(context);
                    }
                } catch(Exception E){
                }


                // Cancels and purges the shared timer, if one was created, once the retry has run;
                // the next retry makes a new one.
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer.purge();
                    retryTimer = null;
                }
            }
        };

        getHandler().postDelayed(runnable, delay);

    }

    /**
     * Clears the frame first, so when this returns false the frame is empty and ready for the FAN
     * fallback. On success it resets fanNativeAdViewCount to 0, giving FAN a fresh turn.
     */
    private boolean setAdmobNativeAd(final Activity activity, LinearLayout linearLayout) {
        FrameLayout frameLayout = linearLayout.findViewById(R.id.adFrameLayout);
        frameLayout.removeAllViews();
        if (mAdmobBigAdLoaded && mUnifiedNativeAd != null) {
            fanNativeAdViewCount = 0;
            changeBackground(linearLayout);
            displayUnifiedNativeAd(frameLayout, mUnifiedNativeAd);
           if(!processingAdmobAdRequest){
                Context appContext = activity.getApplicationContext();
            }
            return true;
        } else {
            if(mAdmobBigAd==null){
                mAdmobBigAdLoaded = false;
                if(!processingAdmobAdRequest){
                    Context appContext = activity.getApplicationContext();
                }
            }
            return false;
        }
    }

    public static void setFacebookPaused(boolean facebookPaused) {
        ABNativeAdController.facebookPaused = facebookPaused;
    }

    /**
     * Returns false when no FAN view has been inflated yet, leaving the frame empty for the AdMob
     * fallback.
     */
    private boolean setFanNativeAd(final Activity activity, LinearLayout linearLayout) {
        NativeAdLayout nativeAdLayout = linearLayout.findViewById(R.id.adFrameLayout);
        nativeAdLayout.removeAllViews();
        if (mFanNativeAdLoaded && mFanAdView != null) {
            // Reduces to "count at least 1 and an AdMob ad loaded". Example: count 0, so the view
            // is shown and count becomes 1; on the next call with AdMob loaded it returns false;
            // with AdMob not loaded it is shown again and count becomes 2.
            if (fanNativeAdViewCount >= 1 && (fanNativeAdViewCount < 1 || mAdmobBigAdLoaded)) {
                return false;
            } else {
                fanNativeAdViewCount++;
                // The view may still sit in the layout of a screen that showed it before.
                if (mFanAdView.getParent() != null)
                    ((ViewGroup) mFanAdView.getParent()).removeView(mFanAdView);
                nativeAdLayout.addView(mFanAdView);
                // Starts a fresh FAN request once the view is placed; mFanNativeAdLoaded stays
                // true, so the current view keeps being used until the new ad is inflated and
                // replaces mFanAdView.
                if (!processingFanNativeAdRequest) loadFanNativeAd(activity);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Creates the timer lazily; the second constructor argument true makes its thread a daemon.
     * Any exception while scheduling is swallowed.
     */
    private void startTimer(Runnable runnable, int delay) {

        try {
            if (retryTimer == null)
                retryTimer = new Timer("retryTimer", true);

            MyTimerTask myTimerTask = new MyTimerTask(runnable);
            retryTimer.schedule(myTimerTask, delay);
        } catch (Exception e) {

        }
    }

    /**
     * Stores the ids and makes a new Handler on the calling thread before anything else, so later
     * retries post to that thread. Each network is requested only if it is neither loading nor
     * loaded, and the application context is passed instead of the given one.
     */
    public void loadProcessingNativeAd(Context context, String fan, String admob) {
        fanAdId = fan;
        admobAdId = admob;
        mHandler = new Handler();

        if (!canShowNativeAd) {
            return;
        }
        if (!processingFanNativeAdRequest && !mFanNativeAdLoaded)
            loadFanNativeAd(context.getApplicationContext());

        if (!processingAdmobAdRequest && !mAdmobBigAdLoaded)
            loadAdmobNativeAd(context.getApplicationContext());

    }

    /**
     * Destroys the held ad objects; the loaded flags and the cached FAN view are not reset here.
     */
    public void onDestroy() {
        if (mAdmobBigAd != null) mAdmobBigAd.destroy();
        if (mFanBigNativeAd != null) mFanBigNativeAd.destroy();

    }

    public void onPause() {
        if (mAdmobBigAd != null) mAdmobBigAd.pause();

    }

    public void onResume() {
        if (mAdmobBigAd != null) mAdmobBigAd.resume();
    }

    public void setAdPriority(int adPriority) {
        this.adPriority = adPriority;
    }

    /**
     * Leaves the ad frame empty; the inflater obtained first is not used in the rest of this
     * method.
     */
    public void setCrossPromoAd(final Activity activity, LinearLayout linearLayout) {
        LayoutInflater inflater = activity.getLayoutInflater();

        FrameLayout nativeAdLayout =
                linearLayout.findViewById(R.id.adFrameLayout);
        nativeAdLayout.removeAllViews();


        nativeAdLayout.removeAllViews();
    }

    /**
     * Precondition: loadProcessingNativeAd must have stored both ad ids, otherwise this throws
     * NullPointerException with the message below.
     */
    public void setProcessingNativeAd(final Activity activity, LinearLayout linearLayout) {
        if (admobAdId == null || fanAdId == null) {
            throw new NullPointerException("Set facebook and admob ad id before calling this method.");
        }

        if (!canShowNativeAd) {
            setCrossPromoAd(activity, linearLayout);
            return;
        }

        try {
            // Hides the progress view; if the layout has no such view, the exception is swallowed
            // and the display goes on.
            linearLayout.findViewById(R.id.adProgress).setVisibility(View.GONE);
        } catch (Exception e) {

        }

        adPriority = Utilities.getAdPriority(activity);
        if (adPriority == AD_PRIORITY_POLICY_ADMOB_FIRST) {
            // The fallback runs only when the preferred network had nothing ready; both setters
            // return false without showing anything in that case.
            if (!setAdmobNativeAd(activity, linearLayout)) setFanNativeAd(activity, linearLayout);
        } else {
            if (!setFanNativeAd(activity, linearLayout)) setAdmobNativeAd(activity, linearLayout);
        }
    }

    /**
     * Wraps a Runnable so startTimer can schedule it on the java.util.Timer.
     */
    public class MyTimerTask extends TimerTask {
        Runnable runnable;

        MyTimerTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
        }
    }

}
