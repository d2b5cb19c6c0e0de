/*
 * Handles taps on notification action buttons. It first dismisses the notification whose id came
 * with the broadcast. For the open action it then launches the intent stored under EXTRA_INTENT;
 * for the share action it opens a plain-text share chooser.
 */
package com.draranor.audio_video_manager.pushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.draranor.audio_video_manager.R;

public class ButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra defaults to 0, so cancel targets notification 0.
        int notificationId = intent.getIntExtra(KPPushConstants.NOTIFICATION_ID, 0);
        String action = intent.getAction();
        // A null or empty action does nothing, and the notification stays shown.
        if (action != null && action.length() > 0) {

            // cancel the notification to keep user convenient
            NotificationManagerCompat.from(context.getApplicationContext()).cancel(notificationId);

            Intent startIntent = null;

            if (action.equalsIgnoreCase(KPPushConstants.OPEN_ACTION)) {
                startIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            } else if (action.equalsIgnoreCase(KPPushConstants.SHARE_ACTION)) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(KPPushConstants.SHARE_DATA));
                // The chooser title comes from the share_using string resource, and the shared
                // text comes from the SHARE_DATA extra.
                startIntent = Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_using));
                // started from a receiver context, so a new task is required
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else return;

            // Only the open and share actions reach this line, because any other action returned
            // just above.
            context.startActivity(startIntent);
        }
    }
}
