/*
 * Uploads one file to cloud storage from a foreground service, then records the file's download
 * URL in the realtime database. onStartCommand hands the intent to a worker thread. uploadFile
 * reads the four extras, shows an ongoing notification, starts the upload and chains a
 * download-URL request onto it. When that chain completes, onUploadComplete writes the URL under
 * the "eF" child of the BUG_REPORT_KEY path and stops the service. Every path, success or failure,
 * ends in stopSelf, so each started request drives one upload.
 */
package com.draranor.audio_video_manager.bugHandling;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.draranor.audio_video_manager.R;

public class FileUploaderService
        extends Service {
    /**
     * Notification id passed to startForeground; every upload reuses the same id.
     */
    private static int FOREGROUND_ID = 1338;
    private String TAG = "BUG_REPORTER_SERVICE";

    public FileUploaderService() {
    }

    /**
     * Builds the ongoing, low-priority progress notification. The file name is the title, and
     * setOnlyAlertOnce keeps repeated posts from alerting again.
     */
    private Notification buildForegroundNotification(String filename) {
        NotificationCompat.Builder b = getNotificationBuilder(this,
                getString(R.string.notification_channel_progress),
                NotificationManager.IMPORTANCE_LOW);
        b.setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_stat_file_cloud_circle)
                .setContentTitle(filename).setContentText(getString(R.string.upload_msg))
                .setPriority(NotificationCompat.PRIORITY_LOW);
        return b.build();
    }

    /**
     * Writes the URL only when the upload succeeded and a URL exists, and stops the service only
     * after that write completes. Any other outcome, or an exception, stops the service at once.
     * Each stop names its own start, so it ends the service only when no later upload was started.
     */
    private void onUploadComplete(boolean isSuccess, String downloadUrl, DatabaseReference databaseReference,
                                  final int startId) {
        try {
            if (isSuccess && downloadUrl != null) {
                databaseReference.child("eF").setValue(downloadUrl).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        stopSelf(startId);
                    }
                });
            } else {
                stopSelf(startId);
            }
        } catch (Exception e) {
            stopSelf(startId);
        }
    }

    /**
     * Creates the channel only when none with this id exists, so repeat calls keep the existing
     * channel's settings. Only getNotificationBuilder calls this, and only on API 26 and above.
     */
    @TargetApi(26)
    private void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String description = context.getString(R.string.channel_description);

        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        if (nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);

                nChannel.setDescription(description);

                nm.createNotificationChannel(nChannel);
            }
        }
    }

    /**
     * Runs on the worker thread. startForeground is called before any early return, including when
     * the extras are missing. On API 26+ a service started with startForegroundService must enter
     * the foreground promptly.
     */
    private void uploadFile(Intent intent, final int startId) {
        final Bundle bundle = intent.getExtras();
        String inputFilePathUri = null, inputFilePath = null, storageKey = null, bugReportKey = null, name = "";
        if (bundle == null) {
            startForeground(FOREGROUND_ID,
                    buildForegroundNotification("Error Uploading file"));
            stopSelf(startId);
            return;
        }
        try {
            inputFilePathUri = bundle.getString("FILE_PATH_URI");
            inputFilePath = bundle.getString("FILE_PATH");
            storageKey = bundle.getString("STORAGE_KEY");
            bugReportKey = bundle.getString("BUG_REPORT_KEY");
            // Example: "/sdcard/Movies/clip.mp4" gives "clip.mp4"; a path with no slash leaves the
            // name empty.
            if (inputFilePath != null && inputFilePath.contains("/")) {
                name = inputFilePath.substring(inputFilePath.lastIndexOf("/") + 1);
            }
            startForeground(FOREGROUND_ID,
                    buildForegroundNotification(name));

            // Without a content URI there is nothing to upload, so the service stops after showing
            // the notification.
            if (inputFilePathUri == null) {
                stopSelf(startId);
                return;
            }
            Uri fileUri = Uri.parse(inputFilePathUri);
            final StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(storageKey);
            final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child(bugReportKey);
            UploadTask uploadTask = storageRef.putFile(fileUri);

            // Rethrowing the upload's exception fails the chained task. The listener below then
            // sees an unsuccessful task instead of a download-URL request.
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }

                    // Continue with the task to get the download URL
                    return storageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    try {
                        // On a failed task, getResult throws, so the catch stops the service.
                        onUploadComplete(task.isSuccessful(), task.getResult().toString(), databaseReference, startId);
                    } catch (Exception e) {
                        stopSelf(startId);
                    }
                }
            });
        } catch (Exception e) {
            stopSelf(startId);
        }
    }

    public NotificationCompat.Builder getNotificationBuilder(Context c,
                                                             String id,
                                                             int importance) {
        NotificationCompat.Builder result;

        // From API 26, notifications need a channel, so the channel is prepared and its id passed
        // to the builder. Older versions use the channel-less constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(c, id, importance);

            result = new NotificationCompat.Builder(c, id);
        } else {
            result = new NotificationCompat.Builder(c);
        }

        return result;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The work runs off the main thread, and this method returns immediately.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(intent, startId);
            }
        });
        t.setName("FILE_UPLOADER");
        t.start();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with this intent.
        return START_NOT_STICKY;
    }

}
