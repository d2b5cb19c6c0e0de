/*
 * Singleton wrapper around one KPInterstitialController, built on the first getInstance call with
 * interstitial ids and ad priority from Utilities and show policy 19. After building, it loads the
 * controller's event counter from shared preferences, makes a first show request and registers
 * itself as the preload listener, so the controller can show and dismiss a wait dialog. The show
 * methods forward to the controller once it exists.
 */
package com.draranor.audio_video_manager.adController;

import android.app.ProgressDialog;
import android.content.Context;

import com.draranor.audio_video_manager.utilities.Log;
import com.draranor.audio_video_manager.utilities.Utilities;

public class FullScreenAd implements KPInterstitialController.AdPreloadTaskListener {

    public static final int COUNT_DEFAULT_VALUE = 0;
    public static final int MAX_COUNT_FOR_AD = 5;
    private static FullScreenAd instance = null;

    private KPInterstitialController mKPInterstitialController;

    /**
     * The dialog most recently made by showWaitDialog; dismissWaitDialog dismisses only this one.
     */
    private ProgressDialog adPreloadWaitDialog;

    private FullScreenAd(Context context) {

        initKPInterstitialController(context);
    }

    /**
     * Lazy singleton; the context passed on later calls is ignored.
     */
    public static FullScreenAd getInstance(Context context) {
        if (instance == null) {
            instance = new FullScreenAd(context);
        }
        return instance;
    }

    private void initKPInterstitialController(Context context) {
        // Any exception while building is only printed. mKPInterstitialController then stays null,
        // and the show methods do nothing.
        try {
            mKPInterstitialController = new KPInterstitialController
                    .Builder(context)
                    .setAdmobInterstitialId(Utilities.getInterstitialId(context, true))
                    .setFanInterstitialId(Utilities.getInterstitialId(context, false))
                    .setAdShowPolicy(19)
                    .setAdPriorityPolicy(Utilities.getAdPriority(context))
                    .build();
            // The saved counter is loaded before the first show request, so that request already
            // sees it.
            mKPInterstitialController.updateEventCounterFromSharedPref(context);
            mKPInterstitialController.onRequestToShowInterstitialAd(context);

            registerListener();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void registerListener() {
        mKPInterstitialController.setAdPreloadTaskListener(this);
    }

    @Override
    public void dismissWaitDialog() {
        if (adPreloadWaitDialog != null) adPreloadWaitDialog.dismiss();
    }

    /**
     * Does nothing when the context is null or the controller failed to build.
     */
    public void showAdmobFullScreenAd(Context context) {
        if (context == null || mKPInterstitialController == null) {
            return;
        }
        Log.d("TEST", "showAdmobFullScreenAd: ");
        mKPInterstitialController.showAdmobInterstitialAd(context);

    }

    public void showAdmobIntOnEventCount(Context context) {
    }

    public void showFullScreenAd(Context context) {
        if (context == null || mKPInterstitialController == null) {
            return;
        }
        mKPInterstitialController.onRequestToShowInterstitialAd(context);

    }

    /**
     * Each call makes and shows a new dialog from KPUtils and keeps it for dismissWaitDialog.
     */
    @Override
    public void showWaitDialog(Context context) {
        adPreloadWaitDialog = KPUtils.getProgressDialog(context);
        adPreloadWaitDialog.show();
    }
}
