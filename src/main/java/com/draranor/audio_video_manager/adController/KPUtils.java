package com.draranor.audio_video_manager.adController;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvirex.promolab.KpAdActivityMonitor;
import com.draranor.audio_video_manager.R;

/**
 * Helpers of the ad controllers: the click guard, the wait dialog and the network check.
 */
public class KPUtils {

    /**
     * Every ad click goes through the monitor, which turns ads off after suspicious clicking.
     */
    public static void validateClick(Context context) {
        KpAdActivityMonitor.getInstance().validateAdClick(context);
    }

    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.loading_ad));
        return dialog;
    }

    public static boolean isNetworkPresent(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
