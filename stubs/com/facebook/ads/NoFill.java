/*
 * Stand-in for the Audience Network SDK, whose served build cannot run on a JVM (its code is a
 * DEX asset). Constructs like the SDK; every load is answered with a no-fill error.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Answers a load, on the main looper, with a no-fill error.
 */
class NoFill {
    static void answer(Ad ad, AdListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill")));
    }
}
