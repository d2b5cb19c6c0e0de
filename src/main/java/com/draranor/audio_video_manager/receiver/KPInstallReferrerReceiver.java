/*
 * Turns an install referrer broadcast into one analytics event. The raw referrer string is stored
 * under a fixed key, each "key=value" pair split from it on "&" is added to the same bundle, and
 * the bundle is logged through FirebaseAnalytics.
 */
package com.draranor.audio_video_manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class KPInstallReferrerReceiver extends BroadcastReceiver {
    public KPInstallReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Bundle bundle = new Bundle();
        bundle.putString("noise_reducer_referrer", referrer);
        if (referrer != null) {
            try {
                if (!referrer.equals("")) {
                    String referrerArr[] = referrer.split("&");

                    for (int i = 0; i < referrerArr.length; i++) {
                        String key_value[] = referrerArr[i].split("=");
                        // A pair without "=" makes key_value[1] throw. The catch then ends
                        // parsing, and the pairs added before it stay in the bundle.
                        bundle.putString(key_value[0], key_value[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {

            FirebaseAnalytics.getInstance(context).logEvent("noise_reducer_referrer", bundle);
        }catch (Exception ex){

        }


    }
}
