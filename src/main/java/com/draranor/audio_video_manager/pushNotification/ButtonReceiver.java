package com.draranor.audio_video_manager.pushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.draranor.audio_video_manager.R;

public class ButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int notiID = intent.getIntExtra("NOTIFICATION_ID", 0);
        String action = intent.getAction();
        if (action != null && action.length() > 0) {

            // cancel the notification to keep user convenient
            NotificationManagerCompat.from(context.getApplicationContext()).cancel(notiID);

            Intent startIntent = null;

            if (action.equalsIgnoreCase("OPEN_ACTION")) {
                startIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            } else if (action.equalsIgnoreCase("SHARE_ACTION")) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("SHARE_DATA"));
                startIntent = Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_using));
                // started from a receiver context, so a new task is required
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else return;

            context.startActivity(startIntent);
        }
    }
}
