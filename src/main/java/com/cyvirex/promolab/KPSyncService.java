package com.cyvirex.promolab;

import android.app.IntentService;
import android.content.Intent;

/**
 * This {@link IntentService} fetches install and app settings data from the api
 * and broadcasts the sync state.
 */

final public class KPSyncService extends IntentService {

    public final static String LOG_TAG = KPSyncService.class.getSimpleName();
    private KPBroadcastNotifier mBroadcaster;

    /**
     * Mandatory empty constructor for the SyncService, which will be used to
     * fire the IntentService
     */
    public KPSyncService() {
        super(KPSyncService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcaster = new KPBroadcastNotifier(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isBackgroundSync = false;
        try {
            // Any failure reading the extra leaves this a foreground sync, so the start and finish
            // broadcasts still go out.
            isBackgroundSync = intent.getBooleanExtra(KPCrossConstants.SYNC_BACKGROUND, false);
        } catch (Exception e) {
        }
        // A background request is promoted to a full sync until a sync has finished at least once,
        // so the first run always broadcasts its start and finish states.
        if (isBackgroundSync &&
                !KPCrossSettings.getInstance(KPSyncService.this).getBoolValue(KPCrossConstants.SYNC_DONE)) {
            isBackgroundSync = false;
        }

        if(!isBackgroundSync) {
            //sync started
            mBroadcaster.broadcastIntentWithState(KPCrossConstants.STATE_ACTION_STARTED);
        }

        boolean hasInternet = KPCrossUtils.isNetworkPresent(KPSyncService.this);

        // Without a network, the API calls are skipped, but SYNC_DONE is still set and the finish
        // state is still broadcast.
        if (hasInternet) {

            //first call this for new install and also to track periodic number installation.
            try {
                // Each API call has its own try block, so a failure in one does not stop the later
                // calls.
                KPApiManager.getInstance(KPSyncService.this).onNewInstall();
            } catch (Exception e) {
            }


            try {
                KPApiManager.getInstance(KPSyncService.this)
                        .getPublishersAppSettings(null, null);
            } catch (Exception e) {
            }


            try {
                //the result is not used here
                KPApiManager.getInstance(KPSyncService.this)
                        .getCommonAppSettings(null, null);
            } catch (Exception e) {
            }
        }


        // This runs whether or not the calls above succeeded, so later background requests stay
        // background after the first attempt.
        try {
            if (!KPCrossSettings.getInstance(KPSyncService.this).getBoolValue(KPCrossConstants.SYNC_DONE)) {
                KPCrossSettings.getInstance(KPSyncService.this).setBoolValue(KPCrossConstants.SYNC_DONE, true);
            }
        } catch (Exception e) {
        }

        // Exactly one finish state is sent per intent: COMPLETE_FG pairs with the start state, and
        // COMPLETE_BG is sent for background runs, which send no start state.
        if(!isBackgroundSync) {
            //sync finished
            mBroadcaster.broadcastIntentWithState(KPCrossConstants.STATE_ACTION_COMPLETE_FG);
        }
        else {
            //background sync finished
            mBroadcaster.broadcastIntentWithState(KPCrossConstants.STATE_ACTION_COMPLETE_BG);
        }

    }


}
