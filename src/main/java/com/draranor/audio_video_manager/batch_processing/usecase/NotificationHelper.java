/*
 * Manages an ongoing progress notification (NOTIFICATION_ID) and a final result notification
 * (RESULT_NOTIFICATION_ID), both built from one shared NotificationCompat.Builder.
 * buildForegroundNotification must run first: its first call creates the builder and channel and
 * sets a tap action that opens BatchListActivity. The update methods reuse that builder to repost
 * the progress notification unless removeProgressNotification has set the removed flag.
 * publishResult cancels it and reposts the same builder as the result notification.
 */
package com.draranor.audio_video_manager.batch_processing.usecase;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.constants.Constants;

public class NotificationHelper {

    private Context context;
    private String TAG = "NOTIFICATION_HELPER";
    /**
     * True until the first buildForegroundNotification call creates the builder; publishResult,
     * updateNotificationTitle and updateProgress use builder directly and need it to exist.
     */
    private boolean firstTime = true;
    private NotificationCompat.Builder builder;
    /**
     * Once removeProgressNotification sets this, nothing clears it, so this instance stops posting
     * to the progress notification for good.
     */
    private boolean removedNotification = false;


    public NotificationHelper(Context context) {
        this.context = context;
    }

    private NotificationManager mNotificationManager;

    private Context getContext() {
        return context;
    }


    /**
     * From Android O a notification must name a channel, so the channel is ensured before the
     * channel-aware constructor is used; older versions use the constructor without a channel.
     */
    private NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);

        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    private NotificationManager getNotificationManager() {
        // Obtain NotificationManager system service in order to show the NOTIFICATION
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getContext().getSystemService(
                    Service.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }



    /**
     * Creates the channel only when none exists under id, so an existing channel keeps its
     * settings; the app name is shown as the channel name.
     */
    @TargetApi(26)
    private void prepareChannel(Context context, String id, int importance) {
        String appName = context.getString(R.string.app_name);
        String description = context.getString(R.string.channel_description);
        NotificationManager nm = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);

        if (nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);
                nChannel.setDescription(description);
                nm.createNotificationChannel(nChannel);
            }
        }
    }


    public Notification buildForegroundNotification(String filename, String progress) {
        // The first call sets up the builder with the given title and progress text. Later calls
        // only change the title and clear the text, so progress is ignored from then on.
        if(firstTime)
        {
            builder = getNotificationBuilder(getContext(), getContext().getString(R.string.notification_channel_progress), NotificationManagerCompat.IMPORTANCE_LOW);
            NotificationCompat.Builder b=builder;

            Intent intent = new Intent(getContext(), BatchListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);


            b.setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_avm_notification_icon)
                    .setContentTitle(filename)
                    .setContentText(progress)
                    .setContentIntent(pendingIntent)
                    .setPriority(-1);


            firstTime=false;
        }
        else
        {
            builder.setContentTitle(filename);
            builder.setContentText("");
        }


        return builder.build();
    }

    /**
     * Cancels the progress notification and reposts the shared builder under the result id at default
     * priority. It is no longer ongoing, is cancelled when tapped, and setProgress(0, 0, false)
     * removes its progress bar.
     */
    public void publishResult(String filename,String progress) {

        getNotificationManager().cancel(Constants.NOTIFICATION_ID);

        builder.setPriority(0);

        builder.setContentTitle(filename);
        builder.setContentText(progress);

        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setProgress(0,0,false);

        getNotificationManager().notify(Constants.RESULT_NOTIFICATION_ID, builder.build());

    }

    public void removeProgressNotification() {

        removedNotification = true;
        getNotificationManager().cancel(Constants.NOTIFICATION_ID);
    }

    public void updateNotification(String filename, String progress) {
        if (removedNotification) return;
        getNotificationManager().notify(Constants.NOTIFICATION_ID, buildForegroundNotification(filename, progress));
    }

    public void updateNotificationTitle(String filename) {
        if (removedNotification  ) return;
        builder.setContentTitle(filename);
        getNotificationManager().notify(Constants.NOTIFICATION_ID, builder.build());
    }

    /**
     * progress is drawn as a determinate bar against Constants.MAX_PROGRESS as the maximum.
     */
    public void updateProgress(int progress) {
        if (removedNotification) return;
        builder.setProgress(Constants.MAX_PROGRESS,progress,false);
        getNotificationManager().notify(Constants.NOTIFICATION_ID, builder.build());
    }

}
