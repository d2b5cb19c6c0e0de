package com.cyvirex.promolab;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class KPBroadcastNotifier {
    private LocalBroadcastManager mBroadcaster;

    public KPBroadcastNotifier(Context context) {

        // Set up the broadcaster
        mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Sends a local broadcast carrying the given status value.
     *
     * @param status The Intent's status value.
     */
    public void broadcastIntentWithState(int status) {

        // Creates a new empty Intent
        Intent localIntent = new Intent();

        // Sets the action for the Intent
        localIntent.setAction(KPCrossConstants.BROADCAST_ACTION);

        // Adds additional information as extended data
        localIntent.putExtra(KPCrossConstants.EXTENDED_DATA_STATUS, status);

        // Sets the Intent category to DEFAULT
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Broadcast the Intent
        mBroadcaster.sendBroadcast(localIntent);
    }
}
