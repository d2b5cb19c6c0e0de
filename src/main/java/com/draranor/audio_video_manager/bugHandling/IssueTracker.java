/*
 * Collects the commands and error text of a failing operation and writes them as a BugReport to
 * the realtime database. It can then offer to upload the input file through FileUploaderService.
 * One shared instance from getInstance holds state across calls: executingCommand and addException
 * append text, setInputFilePath and setInputFileUri record the file, and clearReport empties the
 * report fields. publishReport asks the user (unless they opted out), then sends the report on a
 * background thread. The upload-confirmation dialog is then posted back to the handler's thread,
 * and default shared preferences store the "do not show again" choices for both dialogs.
 */
package com.draranor.audio_video_manager.bugHandling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IssueTracker {
    private static final String TAG = "BUG_REPORTER";
    /**
     * getInstance creates this on its first call, with no locking around the null check.
     */
    private static IssueTracker issueTracker;
    /**
     * Root path under which reports are pushed in the database and files are stored in cloud
     * storage.
     */
    private String releaseRef = "android/bug_report";
    private String debugRef = "android/test_bug_report";

    private String executedCommand;
    private String errorMessage;
    private String fileSize;
    private String fileInfoMsg;
    private String inputFilePath;
    private Uri inputFileUri;
    /**
     * Created on the thread that first calls publishReportUsingThread. It carries the upload
     * dialog back to that thread from the sender thread.
     */
    private Handler mHandler;
    private BugReport bugReport;

    private void BugHandler() {

    }

    /**
     * Defaults to true, so the confirmation dialog shows until the user ticks its checkbox.
     */
    private boolean canShowReportDialog(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("show_report_dialog", true);
    }

    private boolean canShowUploadDialog(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("show_upload_dialog", true);
    }

    /**
     * commit writes synchronously, so the choice is stored before the dialog closes.
     */
    private void dontShowInFuture(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("show_report_dialog", false).commit();
    }

    private void dontShowUploadDialogInFuture(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("show_upload_dialog", false).commit();
    }

    /**
     * Strips all whitespace so the name is a single path segment; "My App" becomes "MyApp".
     */
    private String getAppName(Context context) {
        return context.getString(R.string.app_name).replaceAll("\\s+", "");
    }

    private String getDate() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        return simpleDateFormat.format(date);
    }

    /**
     * The ANDROID_ID is hashed with md5 before use, so database and storage paths contain the hash
     * rather than the raw id.
     */
    private String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        androidId = md5(androidId);

        return androidId;
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    public static IssueTracker getInstance() {
        if (issueTracker == null) {
            issueTracker = new IssueTracker();
        }
        return issueTracker;
    }

    private String getVersionCode() {
        String versionName = "v11";
        return versionName;
    }

    /**
     * Returns the lowercase hex MD5 of the input's bytes (platform default charset), 32 characters
     * long. If MD5 is unavailable, it returns the input unchanged.
     */
    private String md5(String input) {
        String md5 = null;

        try {

            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            digest.update(input.getBytes());

            //Converts message digest value in base 16 (hex)
            byte[] messageDigest = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps the signed byte to 0..255, so byte -1 prints as "ff". The
                // loop pads short values, so 0x0A becomes "0a", not "a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }
            md5 = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = input;
        }
        return md5;
    }

    /**
     * Shows the "sent" toast, then sends on a new named thread, where any exception from
     * sendReport is swallowed. The handler is created here, on the calling thread, before the
     * thread starts, so sendReport can post back to it.
     */
    private void publishReportUsingThread(final Context context) {
        Toast.makeText(context, context.getResources().getString(R.string.bug_report_sent), Toast.LENGTH_SHORT).show();
        if (mHandler == null) {
            mHandler = new Handler();
        }
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendReport(context);
                } catch (Exception myException) {
                }
            }
        });
        t.setName(TAG);
        t.start();
    }

    /**
     * CLEAR_TASK with NEW_TASK removes the task's current activities and makes
     * OptionSelectorActivity its new root.
     */
    private void restartApp(final Context context) {
        Intent mStartActivity = new Intent(context, OptionSelectorActivity.class);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
         );
        context.startActivity(mStartActivity);
    }

    /**
     * Pushes a new child under releaseRef/app name/version/formatted date/hashed device id. push
     * gives each report a unique key, so several reports from one device on one day don't
     * overwrite each other.
     */
    private void sendReport(final Context context) {
        try {
            final DatabaseReference bugReferenceDate = FirebaseDatabase.getInstance()
                    .getReference()
                    .child(releaseRef)
                    .child(getAppName(context))
                    .child(getVersionCode())
                    .child(Utilities.getFormattedDate())
                    .child(getDeviceId(context))
                    .push();
            String androidVersion = "";
            try {
                // String concatenation turns the SDK_INT number into text; for example, 29 becomes
                // "29".
                androidVersion += Build.VERSION.SDK_INT;
            } catch (Exception ignore) {

            }
            bugReport = new BugReport(getDeviceModel(), fileSize, executedCommand, errorMessage, Utilities.getTimeStamp(), androidVersion);
            // Posted to mHandler so the dialog is built on the handler's thread, not the sender
            // thread. It runs without waiting for the database write to finish, and is posted
            // before the write's completion so that it still finds the error text.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    uploadFileConfirmationDialog(bugReferenceDate, context);
                }
            });
            // The report fields are cleared only once the write completes, and only when no new
            // command or error was recorded meanwhile. The input file's path and URI are kept for
            // the upload step.
            final String sentCommand = executedCommand, sentError = errorMessage;
            bugReferenceDate.setValue(bugReport).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (executedCommand == sentCommand && errorMessage == sentError)
                        clearReport();
                }
            });
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Both buttons store the opt-out if the box is ticked. Yes sends the report; no discards it
     * with clearReport. The dialog shows only for an Activity context that is not finishing;
     * otherwise nothing appears and the collected report stays in place.
     */
    private void showConfirmationDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.bug_report_confirmation_layout, null, false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        Button posBtn = dialogView.findViewById(R.id.posBtn);
        Button negBtn = dialogView.findViewById(R.id.negBtn);
        final CheckBox checkBox = dialogView.findViewById(R.id.donotShowCheckBox);

        posBtn.setSelected(true);

        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    dontShowInFuture(context);
                }
                dialog.dismiss();
                publishReportUsingThread(context);
            }
        });

        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    dontShowInFuture(context);
                }
                dialog.dismiss();
                clearReport();
            }
        });

        if (context instanceof Activity) {
            if (!(((Activity) context).isFinishing())) {
                dialog.show();
            }
        }

    }

    /**
     * Shown after an upload starts. The positive button relaunches the app through restartApp; the
     * negative one only dismisses. Exceptions while building the dialog are swallowed.
     */
    private void showRewardAdFreeDialog(Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.reward_active_dialog, null, false);
            builder.setView(dialogView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            Button posBtn = dialogView.findViewById(R.id.posBtn);
            Button negBtn = dialogView.findViewById(R.id.negBtn);

            posBtn.setSelected(true);

            posBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartApp(v.getContext());
                    dialog.dismiss();
                }
            });

            negBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            if (context instanceof Activity) {
                if (!(((Activity) context).isFinishing())) {
                    dialog.show();
                }
            }
        } catch (Exception e) {
        }

    }

    private void sleep(long sleep) {
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Needs the URI for the upload and the path for the size and name; if either is missing,
     * nothing happens. Before starting the service, it updates the reward, the uploaded-byte total
     * and the upload count through Utilities.
     */
    private void uploadFile(DatabaseReference databaseReference, final Context context) {
        try {
            if (inputFileUri == null || inputFilePath == null) {
                return;
            } else {
                Utilities.updateReward(context);
                Utilities.updateUploadFileSize(context, new File(inputFilePath).length());
                Utilities.updateUploadFileCount(context);

                String inputFileName = inputFilePath.substring(inputFilePath.lastIndexOf("/") + 1);
                // The storage path is the report's own path plus the file name. BUG_REPORT_KEY is
                // its parent path, which FileUploaderService uses as the database path for the
                // download URL, so the link lands beside the report.
                StorageReference fileRef = FirebaseStorage.getInstance().getReference()
                        .child(releaseRef)
                        .child(getAppName(context))
                        .child(getVersionCode())
                        .child(Utilities.getFormattedDate())
                        .child(getDeviceId(context))
                        .child(databaseReference.getKey())
                        .child(inputFileName);
                String storageKey = fileRef.getPath();
                String bugReportKey = fileRef.getParent().getPath();
                Intent intent = new Intent(context, FileUploaderService.class);
                intent.putExtra("FILE_PATH_URI", inputFileUri.toString());
                intent.putExtra("FILE_PATH", inputFilePath);
                intent.putExtra("STORAGE_KEY", storageKey);
                intent.putExtra("BUG_REPORT_KEY", bugReportKey);
                // On API 26+ this start must use startForegroundService, which is why the service
                // calls startForeground before any other step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                showRewardAdFreeDialog(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Offers the upload only when all of these hold: no upload service is running, the count quota
     * has room, errored-file uploads are allowed and the user hasn't opted out. The error text
     * must also exist and lack "no space left on device", a path must be set, and the file must
     * fit the remaining upload size.
     */
    private void uploadFileConfirmationDialog(final DatabaseReference databaseReference, final Context context) {

        boolean fileUploadServiceRunning = Utilities.isMyServiceRunning(context, FileUploaderService.class);
        boolean canUploadErroredFile = KPAdIDRetriever.getInstance().canUploadErroredFile(context);
        // Quota example: a maximum of 5 with 3 uploads done gives 2 > 0, so the check passes; with
        // 5 done it gives 0 and the dialog is skipped.
        boolean isFileUploadQuotaAvailable = KPAdIDRetriever.getInstance().getMaxUploadFileCount(context) -
                Utilities.getTotalFileUploadCount(context) > 0;
        if (fileUploadServiceRunning ||
                !isFileUploadQuotaAvailable ||
                !canUploadErroredFile ||
                !canShowUploadDialog(context)) {
            return;
        }
        // The "no space left on device" check is case-sensitive and matches anywhere in the
        // accumulated error text.
        if (errorMessage == null || errorMessage.contains("no space left on device") || inputFilePath == null) {
            return;
        }
        File inputFile = new File(inputFilePath);

        if (inputFile.length() > Utilities.getRemainingUploadSize(context)) {
            return;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.file_upload_confirmation_dialog, null, false);
            builder.setView(dialogView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            Button posBtn = dialogView.findViewById(R.id.posBtn);
            Button negBtn = dialogView.findViewById(R.id.negBtn);
            final CheckBox checkBox = dialogView.findViewById(R.id.donotShowCheckBox);

            posBtn.setSelected(true);

            posBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        dontShowUploadDialogInFuture(context);
                    }
                    dialog.dismiss();
                    uploadFile(databaseReference, context);
                }
            });

            negBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        dontShowUploadDialogInFuture(context);
                    }
                    dialog.dismiss();
                    clearReport();
                }
            });

            if (context instanceof Activity) {
                if (!(((Activity) context).isFinishing())) {
                    dialog.show();
                }
            }


        } catch (Exception e) {

        }
    }

    /**
     * Appends rather than replaces, starting from an empty string when null and separating entries
     * with a blank line: "a" then "b" gives "a\n\nb\n\n".
     */
    public void addException(String localizedMessage) {
        if (errorMessage == null) {
            errorMessage = "";
        }
        errorMessage += localizedMessage;
        errorMessage += "\n\n";
    }

    /**
     * Replaces any earlier size with the decimal string of the byte count.
     */
    public void addFileSize(long size) {
        fileSize = String.valueOf(size);
    }

    /**
     * Does not reset inputFilePath or inputFileUri, so a later upload can still find the file
     * after the report is cleared.
     */
    public void clearReport() {
        executedCommand = null;
        fileInfoMsg = null;
        errorMessage = null;
        bugReport = null;
        fileSize = null;
    }

    /**
     * Each command ends with a newline, so two calls give "cmd1\ncmd2\n".
     */
    public void executingCommand(String command) {
        if (executedCommand == null) {
            executedCommand = "";
        }
        executedCommand += command;
        executedCommand += "\n";
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getExecutedCommand() {
        return executedCommand;
    }

    public String getFileInfoMsg() {
        return fileInfoMsg;
    }

    /**
     * Goes through the confirmation dialog unless the user opted out, in which case it sends
     * directly.
     */
    public void publishReport(final Context context) {
        if (canShowReportDialog(context)) {
            showConfirmationDialog(context);
        } else {
            publishReportUsingThread(context);
        }
    }

    public void setFileInfoMsg(String fileInfoMsg) {
        this.fileInfoMsg = fileInfoMsg;
    }

    /**
     * Clears the previous report first, so a new input starts a fresh report. inputFileUri keeps
     * its old value until setInputFileUri is called.
     */
    public void setInputFilePath(String inputFilePath) {
        clearReport();
        this.inputFilePath = inputFilePath;
    }

    /**
     * Resets the report the same way as setInputFilePath. Uri.parse does not check that the string
     * names an existing file.
     */
    public void setInputFileUri(String pathString) {
        clearReport();
        this.inputFileUri = Uri.parse(pathString);
    }
}
