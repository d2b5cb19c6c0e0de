/*
 * Receives Firebase instance ID token refresh callbacks and only writes the new token to the error
 * log, without storing or sending it anywhere.
 */
package com.draranor.audio_video_manager.pushNotification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public final class KPFirebaseIDService extends FirebaseInstanceIdService {
    private static final String TAG = "KPFirebaseIDService";

    @Override
    public void onTokenRefresh() {
        String tokenStr = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "refreshedToken " + tokenStr);
    }
}
