/*
 * Keeps one partial wake lock for the batch service, created lazily from the context's
 * PowerManager, so the CPU keeps running while conversions continue with the screen off.
 */
package com.draranor.audio_video_manager.batch_processing.service;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUseCase {
    PowerManager.WakeLock wakeLock;
    private final String WAKE_LOCK_TAG = "AVMANAGER::BATCH_PROCESS_WAKE_LOCK";
    private final String TAG = "BATCH_WAKE_LOCK";

    private Context context ;
    public WakeLockUseCase(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    private PowerManager.WakeLock getWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        }
        return wakeLock;
    }

    public void acquireWakeLock() {
        try {
            // Releasing a held lock before acquiring keeps this reference-counted lock at one hold
            // however often the service is started. acquire has no timeout, so the hold lasts
            // until releaseWakeLock.
            if (getWakeLock().isHeld())
                getWakeLock().release();
            getWakeLock().acquire();
        } catch (Exception ignored) {
        }
    }

    public void releaseWakeLock() {
        try {
            if (getWakeLock().isHeld())
                getWakeLock().release();
        } catch (Exception ignored) {
        }
    }
}
