/*
 * Receives Firebase messages, turns their data keys into notification settings, and posts one of
 * three notification layouts. onMessageReceived first resets the per-message instance fields, then
 * fills them from the payload and picks the tap intent, and it may stop early.
 * showNotificationMessage then chooses the big-picture, three-line or default builder. Each
 * builder reads the shared fields rather than parameters. When a picture URL is given, the builder
 * posts a Picasso load to the main thread and calls notify only from the load callback, so that
 * notification appears asynchronously. Every path creates the same channel on Android O and later
 * before notifying under notification_id.
 */
package com.draranor.audio_video_manager.pushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draranor.audio_video_manager.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class KPFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    /**
     * Tap target for every layout. It is set in onMessageReceived before any show method runs, and
     * the show methods add task flags to this same object in place.
     */
    private Intent resultIntent;
    /**
     * Text fields filled from payload keys. The asynchronous picture callbacks read them when they
     * fire, so at that moment they hold whatever the most recent message set.
     */
    private String title = "", chname = "", small_message = "";
    private String big_message = "", icon_url = "", big_image_url = "";
    private String share_url = "", download_link = "", push_tag = "", dataOrPkg = "";
    private String channelId;
    /**
     * Main-thread handler, recreated for each message. Picasso loads are posted through it because
     * into(Target) must be called on the main thread.
     */
    private Handler mMainThreadHandler = null;
    /**
     * Set only from yes or true payload values. skipDisplay stops the notification from being
     * shown, and isOngoing picks the play/download small icon and makes the notification ongoing.
     */
    boolean skipDisplay = false, isOngoing = false;
    boolean shareEnabled = false, actionButtonsEnabled = true;
    /**
     * Defaults are notify id REMOTE_NOTIFICATION_ID (100) and message type 2. Only type 3 forces
     * the three-line layout when there is no big image.
     */
    private int notification_id = KPPushConstants.REMOTE_NOTIFICATION_ID, message_type = 2;
    /**
     * Shared by all three show methods; each picture load they start adds one target here.
     */
    private final Set<Target> pictureTargets = new HashSet<>();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "Message data RemoteMessage");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When the menuPushDisable preference is true, the message is dropped before any field is
        // reset or parsed, so nothing is shown.
        if (preferences.getBoolean("menuPushDisable", false)) return;

        mMainThreadHandler = new Handler(getApplicationContext().getMainLooper());

        Map<String, String> dataMap = remoteMessage.getData();

        // Fields live on the service instance and carry over between messages, so each message
        // resets them first.
        skipDisplay = isOngoing = shareEnabled = false;
        actionButtonsEnabled = true;
        share_url = "";
        title = chname = small_message = big_message = icon_url = big_image_url = "";
        download_link = push_tag = "";
        notification_id = KPPushConstants.REMOTE_NOTIFICATION_ID;
        message_type = 2;
        dataOrPkg = "";
        // Every layout posts to this one channel id; only the channel's display name (chname)
        // varies per message.
        channelId = getResources().getString(R.string.default_notification_channel_id);

        // The notification body is the lowest-priority source for small_message: pcd, then msg,
        // then msg1 each overwrite it in that order.
        if (remoteMessage.getNotification() != null) {
            small_message = remoteMessage.getNotification().getBody();
        }

        // The value is matched case-insensitively against yes or true; anything else leaves
        // skipDisplay false, and any exception is swallowed.
        if (dataMap.containsKey("ibg")) {
            try {
                String ibg = dataMap.get("ibg").toLowerCase();
                if (ibg.equalsIgnoreCase("yes") || ibg.equalsIgnoreCase("true"))
                    skipDisplay = true;
            } catch (Exception e) {
            }
        }

        // A value that is not an integer keeps the default. For example, nid=abc leaves
        // notification_id at 100.
        if (dataMap.containsKey("nid")) {
            try {
                notification_id = Integer.parseInt(dataMap.get("nid"));
            } catch (Exception e) {
            }
        }

        if (dataMap.containsKey("mt")) {
            try {
                message_type = Integer.parseInt(dataMap.get("mt"));
            } catch (Exception e) {
            }
        }

        // The title falls back to the push_ttl_message string, and the channel name then defaults
        // to the title unless cnm is given.
        title = getResources().getString(R.string.push_ttl_message);
        if (dataMap.containsKey("ttl")) {
            title = dataMap.get("ttl");
        }
        chname = title;
        if (dataMap.containsKey("cnm")) {
            chname = dataMap.get("cnm");
        }

        if (dataMap.containsKey("pcd")) {
            small_message = dataMap.get("pcd");
        }
        if (dataMap.containsKey("msg")) {
            small_message = dataMap.get("msg");
        }
        if (dataMap.containsKey("bmsg")) {
            big_message = dataMap.get("bmsg");
        }
        // msg1 wins over msg and pcd. When msg2 is also present the two are joined by a newline,
        // so msg1=A and msg2=B give A, a line break, then B.
        if (dataMap.containsKey("msg1")) {
            small_message = dataMap.get("msg1");
            if (dataMap.containsKey("msg2")) {
                small_message = small_message + "\n" + dataMap.get("msg2");
            }
        }

        if (dataMap.containsKey("pm")) {
            try {
                String pm = dataMap.get("pm").toLowerCase();
                if (pm.equalsIgnoreCase("yes") || pm.equalsIgnoreCase("true"))
                    isOngoing = true;
            } catch (Exception e) {
            }
        }

        if (dataMap.containsKey("iul")) {
            icon_url = dataMap.get("iul");
        }

        if (dataMap.containsKey("bul")) {
            big_image_url = dataMap.get("bul");
        }

        if (dataMap.containsKey("shul")) {
            share_url = dataMap.get("shul");
        }

        // Unlike ibg and pm, tsh and sac assign in both branches, so any value other than yes or
        // true explicitly turns the option off; sac starts out on.
        if (dataMap.containsKey("tsh")) {
            try {
                String tsh = dataMap.get("tsh").toLowerCase();
                if (tsh.equalsIgnoreCase("yes") || tsh.equalsIgnoreCase("true"))
                    shareEnabled = true;
                else
                    shareEnabled = false;
            } catch (Exception e) {
            }
        }

        if (dataMap.containsKey("sac")) {
            try {
                String sac = dataMap.get("sac").toLowerCase();
                if (sac.equalsIgnoreCase("yes") || sac.equalsIgnoreCase("true"))
                    actionButtonsEnabled = true;
                else
                    actionButtonsEnabled = false;
            } catch (Exception e) {
            }
        }

        if (dataMap.containsKey("pt")) {
            push_tag = dataMap.get("pt");
        }

        if (dataMap.containsKey("dl")) { // if a link is present it is opened on click, otherwise the app home is opened
            download_link = dataMap.get("dl");
            dataOrPkg = download_link;
            // check package.. if app is already there.. then avoid showing notification
            if (download_link.contains("market:") || download_link.contains("https://play.google.com/store/apps/details?id=")) {

                // The package name is everything after ?id=, with the part from the first & onward
                // removed. For example, a link ending in ?id=com.a.b&hl=en yields com.a.b.
                String pkg = download_link.substring(download_link.indexOf("?id=") + 4, download_link.length());
                if (pkg.contains("&"))
                    pkg = pkg.replace(download_link.substring(download_link.indexOf("&"), download_link.length()), "");

                dataOrPkg = pkg;

                // The app's own package is never checked against installed apps. For any other
                // package, a freshly built install list (refresh true) is read, and the message is
                // dropped if the package is in it.
                if (!pkg.equalsIgnoreCase(getApplicationContext().getPackageName())) {
                    List<String> installedPkgs = KPPushUtils.getPkgAppsList(getApplicationContext(), true);
                    if (installedPkgs.contains(pkg)) { // already installed skipping notification display
                        return;
                    }
                }

                // Store links and all other links alike open through ACTION_VIEW on the raw dl
                // value.
                Uri webpage = Uri.parse(download_link);
                resultIntent = new Intent(Intent.ACTION_VIEW, webpage);
            } else {
                Uri webpage = Uri.parse(download_link);
                resultIntent = new Intent(Intent.ACTION_VIEW, webpage);
            }
        } else {
            // create resultIntent to open app home page
            resultIntent = getApplicationContext()
                    .getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName());

            // Without dl, a tap opens the app's launch activity, and dataOrPkg becomes the title
            // followed by the id, so News and 100 give News100.
            dataOrPkg = title + notification_id;
        }

        // skipDisplay only suppresses showing: every field has still been parsed and resultIntent
        // has been set.
        if (!skipDisplay) {
            showNotificationMessage(getApplicationContext());
        }
    }

    /**
     * Chooses the layout. A non-empty big_image_url always takes the big-picture path, which falls
     * back to the default layout if the download fails. Otherwise, type 3 or a non-empty
     * big_message selects the three-line layout.
     */
    private void showNotificationMessage(Context context) {
        Log.e(TAG, "showNotificationMessage");

        if (big_image_url != null && big_image_url.length() > 0) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Hands on a non-mutable copy of the loaded bitmap rather than the instance
                    // Picasso delivered.
                    sendBigImageMessage(context, bitmap.copy(bitmap.getConfig(), false));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    e.printStackTrace();
                    // A failed big image falls back to the default layout, not the three-line one,
                    // even when big_message is set.
                    sendDefaultMessage(context);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // Picasso holds targets weakly; the service keeps them until the picture arrives.
            pictureTargets.add(target);
            // The load is posted because onMessageReceived runs on the Firebase worker thread,
            // while Picasso needs into(Target) to be called on the main thread; the callbacks are
            // then delivered on the main thread as well.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(big_image_url).into(target);
                }
            });
        } else {
            if (message_type == 3 || (big_message != null && big_message.length() > 0))
                send3LineMessage(context);
            else
                sendDefaultMessage(context);
        }
    }

    /**
     * Standard layout: title and small_message, a BigTextStyle when big_message is set, and a
     * large icon taken from icon_url or else the launcher icon.
     */
    private void sendDefaultMessage(Context context) {
        Log.e(TAG, "sendDefaultMessage");
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // clears the target's existing task first.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent whose intent
        // matches by action, data and component is reused and its extras are replaced. Default
        // notifications that open the same target therefore share one PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int icon;
        if (isOngoing) {
            icon = R.drawable.ic_stat_notification_play_download;
        } else {
            icon = R.drawable.ic_stat_file_cloud_circle;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(small_message)
                .setSound(notificationSoundUri)
                .setContentIntent(resultPendingIntent);

        if (isOngoing) {
            builder.setOngoing(true);
        }

        // Auto-cancel is set even for ongoing notifications, so tapping still dismisses them.
        builder.setAutoCancel(true);

        // The expanded view shows big_message under the title, with small_message as the summary
        // line.
        if (big_message != null && big_message.length() > 0) {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(title);
            bigStyle.setSummaryText(small_message);
            bigStyle.bigText(big_message);
            builder.setStyle(bigStyle);
        }

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Final alias so that the anonymous Target below can capture the builder.
        final NotificationCompat.Builder nbuilder = builder;

        // With an icon URL, nothing is posted until Picasso reports success or failure. The
        // launcher icon is the fallback large icon both when the load fails and when no URL is
        // given.
        if (icon_url != null && icon_url.length() > 0) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    nbuilder.setLargeIcon(bitmap.copy(bitmap.getConfig(), false));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Creating a channel whose id already exists does not add a second one; it
                        // updates the name, so the channel shows the chname of the latest message.
                        NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }
                    // Notifying with an id that is already showing replaces that notification, so
                    // messages sharing an nid replace each other.
                    notificationManager.notify(notification_id, nbuilder.build());
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    e.printStackTrace();
                    nbuilder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.mipmap.ic_launcher));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }
                    notificationManager.notify(notification_id, nbuilder.build());
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Picasso holds targets weakly; the service keeps them until the picture arrives.
            pictureTargets.add(target);

            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(icon_url).into(target);
                }
            });

        } else {
            nbuilder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.mipmap.ic_launcher));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(notification_id, nbuilder.build());
        }
    }

    /**
     * Custom-view layout: title and small_message go into the text views of notification_view,
     * next to a photo view. Close, Share and Open buttons are added only when big_message is
     * non-empty and sac did not turn them off.
     */
    private void send3LineMessage(Context context) {
        Log.e(TAG, "send3LineMessage");

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int icon;
        if (isOngoing) {
            icon = R.drawable.ic_stat_notification_play_download;
        } else {
            icon = R.drawable.ic_stat_file_cloud_circle;
        }

        //build remote view object
        final RemoteViews remoteViews = new RemoteViews(
                context.getApplicationContext().getPackageName(),
                R.layout.notification_view);

        remoteViews.setTextViewText(R.id.notify_txt1, title);
        remoteViews.setTextViewText(R.id.notify_txt2, small_message);
        // The text and photo clicks use request code -1 without an update flag, so an existing
        // matching PendingIntent is returned as it is instead of having its extras refreshed.
        remoteViews.setOnClickPendingIntent(R.id.notify_txt1, PendingIntent.getActivity(context, -1, resultIntent, PendingIntent.FLAG_IMMUTABLE));
        remoteViews.setOnClickPendingIntent(R.id.notify_txt2, PendingIntent.getActivity(context, -1, resultIntent, PendingIntent.FLAG_IMMUTABLE));
        remoteViews.setOnClickPendingIntent(R.id.photo, PendingIntent.getActivity(context, -1, resultIntent, PendingIntent.FLAG_IMMUTABLE));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent)
                .setContentTitle(title)
                .setContentText(small_message)
                .setContent(remoteViews);

        if (isOngoing) {
            builder.setOngoing(true);
        }

        builder.setAutoCancel(true);

        if (big_message != null && big_message.length() > 0) {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(title);
            bigStyle.setSummaryText(small_message);
            bigStyle.bigText(big_message);
            builder.setStyle(bigStyle);

            // The buttons are broadcasts to ButtonReceiver, and each carries notification_id so
            // the receiver can act on this particular notification.
            if (actionButtonsEnabled) {
                // action buttons are handled by ButtonReceiver
                Intent intent_close = new Intent(context, ButtonReceiver.class);
                intent_close.setAction(KPPushConstants.CLOSE_ACTION);
                intent_close.putExtra(KPPushConstants.NOTIFICATION_ID, notification_id);
                // Each button has its own action, and the notification id is the request code, so
                // FLAG_UPDATE_CURRENT only replaces the extras of this notification's buttons.
                PendingIntent pIntent_close = PendingIntent.getBroadcast(this, notification_id, intent_close,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_stat_close, "Close", pIntent_close);

                // Inside this block big_message is non-empty, so share_data becomes share_url when
                // one was given and big_message otherwise, and the Share action is added.
                String share_data = null;

                if (share_url != null && share_url.length() > 0)
                    share_data = share_url;
                else if (big_message != null && big_message.length() > 0)
                    share_data = big_message;
                else if (shareEnabled)
                    share_data = small_message;
                else share_data = "";

                if (share_data != null && share_data.length() > 0) {
                    Intent intent_share = new Intent(context, ButtonReceiver.class);
                    intent_share.setAction(KPPushConstants.SHARE_ACTION);
                    intent_share.putExtra(KPPushConstants.SHARE_DATA, share_data);
                    intent_share.putExtra(KPPushConstants.NOTIFICATION_ID, notification_id);
                    PendingIntent pIntent_share = PendingIntent.getBroadcast(this, notification_id, intent_share,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(R.drawable.ic_stat_share, "Share", pIntent_share);
                }

                Intent intent_open = new Intent(context, ButtonReceiver.class);
                intent_open.setAction(KPPushConstants.OPEN_ACTION);
                intent_open.putExtra(KPPushConstants.NOTIFICATION_ID, notification_id);
                // Open hands resultIntent to the receiver as EXTRA_INTENT instead of starting the
                // activity directly.
                intent_open.putExtra(android.content.Intent.EXTRA_INTENT, resultIntent);
                PendingIntent pIntent_open = PendingIntent.getBroadcast(this, notification_id, intent_open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_stat_open_in_new, "Open", pIntent_open);
            }
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (icon_url != null && icon_url.length() > 0) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded icon goes into the custom view's photo, not the large icon. On
                    // failure the launcher icon is set as the large icon instead, and the photo
                    // view keeps its layout content.
                    remoteViews.setImageViewBitmap(R.id.photo, bitmap.copy(bitmap.getConfig(), false));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }

                    notificationManager.notify(notification_id, builder.build());
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.mipmap.ic_launcher));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }

                    notificationManager.notify(notification_id, builder.build());
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Picasso holds targets weakly; the service keeps them until the picture arrives.
            pictureTargets.add(target);

            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(icon_url).into(target);
                }
            });
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.mipmap.ic_launcher));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(notification_id, builder.build());
        }
    }

    /**
     * Big-picture layout, reached from the Picasso callback in showNotificationMessage with the
     * downloaded image. A non-empty icon_url triggers a second load before notify is called.
     */
    public void sendBigImageMessage(Context context, Bitmap bitmap) {
        Log.e(TAG, "sendBigImageMessage");

        Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int icon;
        if (isOngoing) {
            icon = R.drawable.ic_stat_notification_play_download;
        } else {
            icon = R.drawable.ic_stat_file_cloud_circle;
        }

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(small_message);
        // A null bitmap leaves the style without a picture, but the notification is still posted.
        if (bitmap != null) bigPictureStyle.bigPicture(bitmap);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The content intent uses request code -1 without an update flag, so an earlier matching
        // PendingIntent is reused with its original extras.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon).setSound(notificationSoundUri)
                .setContentIntent(PendingIntent.getActivity(context, -1, resultIntent, PendingIntent.FLAG_IMMUTABLE))
                .setContentTitle(title)
                .setContentText(small_message)
                .setStyle(bigPictureStyle);

        if (isOngoing) {
            builder.setOngoing(true);
        }

        builder.setAutoCancel(true);

        // The launcher icon becomes the large icon only when no icon_url is given; otherwise the
        // large icon comes from the loaded bitmap or the fallback below.
        if (icon_url == null || icon_url.length() <= 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.mipmap.ic_launcher));
        }

        if (icon_url != null && icon_url.length() > 0) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    builder.setLargeIcon(bitmap.copy(bitmap.getConfig(), false));

                    final Notification notification = builder.build();
                    // For ongoing notifications, FLAG_AUTO_CANCEL is ORed onto the built
                    // notification so that a tap dismisses it.
                    if (isOngoing)
                        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }
                    notificationManager.notify(notification_id, notification);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.mipmap.ic_launcher));

                    final Notification notification = builder.build();
                    if (isOngoing)
                        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }
                    notificationManager.notify(notification_id, notification);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Picasso holds targets weakly; the service keeps them until the picture arrives.
            pictureTargets.add(target);

            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(icon_url).into(target);
                }
            });

        } else {
            final Notification notification = builder.build();
            if (isOngoing)
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, chname, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notification_id, notification);
        }
    }
}
