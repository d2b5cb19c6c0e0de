/*
 * Static helpers that share the default shared preferences and the process-wide MetaData fields.
 * updateStorageLocation derives every tool folder and the merge-list path from
 * MetaData.APP_DIRECTORY, so code that changes that field must run it before the folders are used.
 * The media helpers look a path up in the media store to get a content uri before playing or
 * sharing it, and they tell audio from video by the file extension alone. The live purchase status
 * comes from User.type; the stored status, rewards, trial and upload totals live under preference
 * keys.
 */
package com.draranor.audio_video_manager.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.KPAdConstant;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.usecase.DialogListener;
import com.draranor.audio_video_manager.inAppPurchase.BillingHandler;
import com.draranor.audio_video_manager.inAppPurchase.BillingUtils;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.multithreading.Constants;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.settings.SettingsFragment;
import com.draranor.audio_video_manager.settings.StorageListAdapter;
import com.draranor.audio_video_manager.subscriptionModel.InAppPurchaseFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared helpers: folders, durations and sizes, media entries, playing and sharing,
 * dialogs, ad ids, and the stored purchase, trial, reward and upload state.
 */
public class Utilities {
    /**
     * The folder is joined to the external storage root and to each removable volume's app folder.
     */
    private static final String APP_FOLDER = "Audio Video Manager";
    /**
     * The lower-cased extension is matched against this list, so its entries must stay lower case;
     * any other extension is treated as video.
     */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            "mp3", "wav", "aac", "m4a", "ogg", "flac", "ac3", "amr", "wma", "opus", "pcm");
    /**
     * 24 hours, which is 86,400,000 ms, added to the current time by updateReward.
     */
    private static final long REWARD_TIME = TimeUnit.HOURS.toMillis(24);

    /**
     * Every preference key in this class lives in the default shared preferences.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ---- folders, durations and sizes ----

    public static String getDefaultStorageLocation() {
        // This path is the external storage root joined with APP_FOLDER; it is also the first
        // entry the storage chooser lists.
        return new File(Environment.getExternalStorageDirectory(), APP_FOLDER).getAbsolutePath();
    }

    /**
     * Points every tool folder and the merge list at MetaData.APP_DIRECTORY and makes the folders.
     */
    public static void updateStorageLocation() {
        String base = MetaData.APP_DIRECTORY;
        MetaData.TEMP_DIR = base + "/.temp";
        MetaData.AUDIO_CUTTER_DIR = base + "/Audio Cutter";
        MetaData.AUDIO_CONVERTER_DIR = base + "/Audio Converter";
        MetaData.AUDIO_MERGER_DIR = base + "/Audio Merger";
        MetaData.VIDEO_CONVERTER_DIR = base + "/Video Converter";
        MetaData.VIDEO_CUTTER_DIR = base + "/Video Cutter";
        MetaData.VIDEO_TO_AUDIO_DIR = base + "/Video To Audio";
        // Constants built tempFilePath once from the TEMP_DIR of that moment, so it is rebuilt
        // here or the merge list would stay in the old folder.
        Constants.tempFilePath = MetaData.TEMP_DIR + "/" + Constants.tempFileName;
        for (String dir : new String[]{MetaData.TEMP_DIR, MetaData.AUDIO_CUTTER_DIR, MetaData.AUDIO_CONVERTER_DIR,
                MetaData.AUDIO_MERGER_DIR, MetaData.VIDEO_CONVERTER_DIR, MetaData.VIDEO_CUTTER_DIR, MetaData.VIDEO_TO_AUDIO_DIR}) {
            // mkdirs also makes missing parents and returns false when the folder already exists;
            // the result is ignored, so a failure only shows when a file is written.
            new File(dir).mkdirs();
        }
    }

    /**
     * "HH:MM:SS.cc" as ffmpeg prints it, or "MM:SS" or "SS.s", in milliseconds: "00:00:12.50"
     * gives 12500. A text that is not a time throws NumberFormatException.
     */
    public static long getDuration(String time) {
        String[] parts = time.trim().split(":");
        double seconds = Double.parseDouble(parts[parts.length - 1]);
        long minutes = parts.length > 1 ? Long.parseLong(parts[parts.length - 2]) : 0;
        long hours = parts.length > 2 ? Long.parseLong(parts[parts.length - 3]) : 0;
        // Example: "01:02:03.5" gives (3600 + 120) * 1000 + 3500 = 3723500, and "5" gives 5000;
        // with more than three parts, the leading extras are ignored.
        return (hours * 3600 + minutes * 60) * 1000 + Math.round(seconds * 1000);
    }

    public static String getDurationBreakdown(long millis) {
        return Utils.getTimeFormatStringFromMilliseconds(millis);
    }

    public static String getFileSize(long bytes) {
        // Sizes below 1024 stay in whole bytes: 512 gives "512 B", and a negative value also ends
        // here.
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // unit starts at -1 and the loop runs at least once, since bytes is at least 1024 here. It
        // divides until the value is below 1024 or TB is reached: 1536 gives "1.50 KB", 1048576
        // gives "1.00 MB", and anything past TB stays in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps '.' as the decimal separator on every device.
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    public static int dpToPx(int dp) {
        // The system display density is used: 16 dp at density 2.0 gives 32 px, rounded to the
        // nearest pixel.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void deleteFiles(List<String> paths) {
        for (String path : paths) FileHandler.deleteFile(path);
    }

    public static boolean isAboveAndroidNine() {
        // P is API level 28, so this is true from API 29 on.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /**
     * Escapes a folder path for a REGEXP pattern inside a quoted SQL literal.
     */
    public static String escapeSpecialChar(String text) {
        if (text == null) return null;
        // Each regex metacharacter is given a backslash, then single quotes are doubled for SQL:
        // "a.b's" becomes "a\.b''s"; null returns null.
        return text.replaceAll("([\\\\^$.|?*+()\\[\\]{}])", "\\\\$1").replace("'", "''");
    }

    public static String getTimeStamp() {
        // A new formatter is built on each call, so calls from different threads share no
        // formatter state; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getFormattedDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Services are matched by their fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    // ---- media store, playing and sharing ----

    public static boolean isAudioFile(String path) {
        // The text after the last dot is lower-cased and looked up, so "song.MP3" is audio; with
        // no dot, the whole path is compared.
        return AUDIO_EXTENSIONS.contains(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    }

    private static String getMimeType(String path) {
        // Example: "clip.mkv" gives "video/mkv" and "a.mp3" gives "audio/mp3".
        return (isAudioFile(path) ? "audio/" : "video/") + path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    /**
     * Registers a saved file with the media store, which adds its duration.
     */
    public static void addMediaEntry(Context context, String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // Only the last extension is removed: "song.final.mp3" gives the title "song.final".
        values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(path));
        // The media store expects seconds, while lastModified gives ms.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        try {
            // The table is chosen by extension. A failed insert is printed and swallowed, so the
            // file stays saved but is not listed.
            context.getContentResolver().insert(isAudioFile(path)
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The media store's content uri for a file path, from the audio or the video table.
     */
    public static Uri getUriUsingCursor(Context context, String path, boolean isAudio) {
        Uri table = isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The query matches the DATA column exactly. try-with-resources closes the cursor, and a
        // null cursor just falls through to null.
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The id of the first matching row is appended to the table uri.
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        }
        // Null means the path is not in that table, for example before addMediaEntry has run for
        // it.
        return null;
    }

    public static void playTheFile(Context context, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // type is "audio" or "video", so any player for that kind of media can match.
        intent.setDataAndType(uri, type + "/*");
        // NEW_TASK lets a non-Activity context start the player, and the read grant lets it open
        // the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_opening_file, Toast.LENGTH_SHORT).show();
        }
    }

    public static void playTheFile(Context context, String path, boolean isAudio) {
        Uri uri = getUriUsingCursor(context, path, isAudio);
        // A file the media store does not know gets a toast and no intent.
        if (uri == null) {
            Toast.makeText(context, R.string.error_opening_file, Toast.LENGTH_SHORT).show();
            return;
        }
        playTheFile(context, uri, isAudio ? "audio" : "video");
    }

    public static void playTheFile(Context context, String path, ProcessorsFactory.ProcessorType processorType) {
        // Audio versus video is decided from the extension.
        playTheFile(context, path, isAudioFile(path));
    }

    public static void shareFile(Context context, String path, boolean useChooser) {
        // This is the same lookup as playTheFile; an unknown file gets a toast and returns.
        Uri uri = getUriUsingCursor(context, path, isAudioFile(path));
        if (uri == null) {
            Toast.makeText(context, R.string.error_opening_file, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When asked, the intent is wrapped in a chooser titled with share_using.
        context.startActivity(useChooser ? Intent.createChooser(intent, context.getString(R.string.share_using)) : intent);
    }

    // ---- dialogs ----

    public static ProgressDialog getWaitDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        // The dialog spins with no end and cannot be dismissed by the user, so the caller must
        // dismiss it.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }

    public static ProgressDialog getWaitDialog(Context context) {
        return getWaitDialog(context, context.getString(R.string.please_wait));
    }

    public static void showWarningDialog(Context context, String title, String message, DialogListener listener) {
        // Only OK calls the listener, and cancel just closes, so the listener must not be null.
        new AlertDialog.Builder(context, R.style.MyDialogTheme).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onPosBtnClicked())
                .setNegativeButton(R.string.cancel, null).show();
    }

    public static void showGeneralDialog(Context context, String title, String message, DialogActionListener listener) {
        // This overload makes the dialog non-cancelable.
        showGeneralDialog(context, title, message, false, listener);
    }

    /**
     * An information dialog; with a listener it also offers cancel.
     */
    public static void showGeneralDialog(Context context, String title, String message, boolean cancelable, DialogActionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme).setTitle(title)
                .setMessage(message).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.onPosBtnClicked();
                });
        // Without a listener only OK is shown, and it just closes the dialog.
        if (listener != null) builder.setNegativeButton(R.string.cancel, (dialog, which) -> listener.onNegBtnClicked());
        builder.show();
    }

    /**
     * The release notes.
     */
    public static void showNormalDialog(Context context, DialogActionListener listener) {
        // Both buttons call the listener, so it must not be null.
        new AlertDialog.Builder(context, R.style.MyDialogTheme).setTitle(R.string.release_notes)
                .setMessage(R.string.release_notes_text)
                .setPositiveButton(R.string.do_not_show_again, (dialog, which) -> listener.onPosBtnClicked())
                .setNegativeButton(R.string.close, (dialog, which) -> listener.onNegBtnClicked()).show();
    }

    public static void hideWhatsNewGuide(Context context) {
        // This stores false under WHATS_NEW_GUIDE.
        prefs(context).edit().putBoolean("WHATS_NEW_GUIDE", false).apply();
    }

    private static void showGuide(Context context, int message, Runnable onDoNotShowAgain) {
        // "Got it" only closes. "Do not show again" runs the callback, which stores false so the
        // matching can-show check fails from then on.
        new AlertDialog.Builder(context, R.style.MyDialogTheme).setMessage(message)
                .setPositiveButton(R.string.got_it, null)
                .setNegativeButton(R.string.do_not_show_again, (dialog, which) -> onDoNotShowAgain.run()).show();
    }

    public static boolean canShowGuideDialog(Context context) {
        return SharedPref.getMergeDialogShowStatus(context);
    }

    public static void showGuideDialog(Activity activity) {
        showGuide(activity, R.string.reorder_guide, () -> SharedPref.updateMergeDialogShowStatus(activity, false));
    }

    public static boolean canShowFilePickGuideDialog(Context context) {
        return SharedPref.getFilePickGuideShowStatus(context);
    }

    public static void showFilePickingGuideDialog(Activity activity) {
        showGuide(activity, R.string.file_pick_guide, () -> SharedPref.updateFilePickGuideShowStatus(activity, false));
    }

    public static void showVideoFastCutWarningDialog(Activity activity) {
        // Unlike the other guides, this one checks its stored flag itself, so callers need not.
        if (SharedPref.getVideoFastModeDialogShowStatus(activity))
            showGuide(activity, R.string.fast_cut_warning, () -> SharedPref.updateVideoFastModeDialogShowStatus(activity, false));
    }

    /**
     * Lists the internal storage and each removable volume's app folder; choosing one moves the
     * app folder there.
     */
    public static void showStorageLocationChooser(Activity activity, SettingsFragment.StorageLocationListener listener) {
        List<String> locations = new ArrayList<>();
        // Internal storage always comes first.
        locations.add(getDefaultStorageLocation());
        File[] volumes = activity.getExternalFilesDirs(null);
        // Index 0, the primary volume already added above, is skipped, and so are null entries,
        // which are volumes that are not available.
        for (int i = 1; i < volumes.length; i++) {
            if (volumes[i] != null) locations.add(new File(volumes[i], APP_FOLDER).getAbsolutePath());
        }
        ListView list = new ListView(activity);
        // The dialog is built before the adapter so the selection lambda can capture and dismiss
        // it.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.MyDialogTheme)
                .setTitle(R.string.storage_location).setView(list).setNegativeButton(R.string.cancel, null).create();
        list.setAdapter(new StorageListAdapter(activity, R.layout.storage_list_item, MetaData.APP_DIRECTORY, locations, path -> {
            // Only APP_DIRECTORY and the stored value change here. The tool folders and merge list
            // keep their old paths until updateStorageLocation runs, which
            // DirHandler.checkAndRenameMainDir does after moving the old folder.
            MetaData.APP_DIRECTORY = path;
            SharedPref.updateStorageLocation(activity, path);
            dialog.dismiss();
            listener.onStorageLocationChanged();
        }));
        dialog.show();
    }

    // ---- rate us and feedback ----

    public static void updateCounterFromPref(Context context) {
        // Copies the stored counter into MetaData.CURRENT_COUNTER; updateRateUsCounter writes it
        // back.
        MetaData.CURRENT_COUNTER = SharedPref.getCounter(context);
    }

    public static void updateRateUsCounter(Context context) {
        SharedPref.updateRateUsCounter(context, MetaData.CURRENT_COUNTER);
    }

    public static void showRateUsDialog(Context context, RateUsDialogListener listener) {
        // The dialog cannot be canceled, so it closes only through one of the three buttons, and
        // each of them calls the listener.
        new AlertDialog.Builder(context, R.style.MyDialogTheme).setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_msg).setCancelable(false)
                .setPositiveButton(R.string.rate_us, (dialog, which) -> listener.onRateUsBtnClicked())
                .setNeutralButton(R.string.feedback, (dialog, which) -> listener.onFeedbackBtnClicked())
                .setNegativeButton(R.string.later, (dialog, which) -> listener.onLaterBtnClicked()).show();
    }

    public static void takeUserToTheStore(Context context) {
        // The store app is tried first; when nothing handles that scheme, the store's web page
        // opens instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void composeEmailForFeedback(Context context) {
        // SENDTO with a mailto uri matches only email apps; when there is none, a toast is shown.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + context.getString(R.string.feedback));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- ads ----

    public static String getBannerId(Context context, boolean admob) {
        // The admob flag picks one of two constant keys, and the shared KPAdIDRetriever instance
        // resolves it.
        return KPAdIDRetriever.getInstance().getId(context, admob ? KPAdConstant.ADMOB_BANNER_ID : KPAdConstant.FAN_BANNER_ID);
    }

    public static String getNativeBannerId(Context context, boolean admob) {
        return KPAdIDRetriever.getInstance().getId(context, admob ? KPAdConstant.ADMOB_BANNER_ID : KPAdConstant.FAN_NATIVE_BANNER_ID);
    }

    public static String getNativeAdId(Context context, boolean admob) {
        return KPAdIDRetriever.getInstance().getId(context, admob ? KPAdConstant.ADMOB_NATIVE_ID : KPAdConstant.FAN_NATIVE_ID);
    }

    public static String getInterstitialId(Context context, boolean admob) {
        return KPAdIDRetriever.getInstance().getId(context, admob ? KPAdConstant.ADMOB_INTERSTITIAL_ID : KPAdConstant.FAN_INTERSTITIAL_ID);
    }

    /**
     * The stored "google first" flag as the controllers' priority policy.
     */
    public static int getAdPriority(Context context) {
        return KPAdIDRetriever.getInstance().getAdPriority(context)
                ? ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST : ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST;
    }

    // ---- purchases, trial and reward ----

    public static boolean isSubscribedUser(Context context) {
        // This reads the in-memory User.type, not the stored SUBSCRIBED flag that
        // hasStoredSubscription reads.
        return User.type == User.Type.SUBSCRIBED;
    }

    public static void updateSubscriptionStatus(Context context, boolean subscribed) {
        prefs(context).edit().putBoolean("SUBSCRIBED", subscribed).apply();
    }

    /**
     * The stored purchase status, or a running reward.
     */
    public static boolean hasStoredSubscription(Context context) {
        return prefs(context).getBoolean("SUBSCRIBED", false) || hasReward(context);
    }

    public static void updateCanShowTrialOption(Context context, boolean canShow) {
        prefs(context).edit().putBoolean("CAN_SHOW_TRIAL", canShow).apply();
    }

    public static boolean canShowTrialOption(Context context) {
        // Defaults to true until false is stored.
        return prefs(context).getBoolean("CAN_SHOW_TRIAL", true);
    }

    /**
     * Uploading a failing file for a bug report turns ads off for a day.
     */
    public static void updateReward(Context context) {
        // A reward stored at time t makes hasReward true until t + 86,400,000 ms; storing it again
        // restarts the window from now.
        prefs(context).edit().putLong("REWARD_UNTIL", System.currentTimeMillis() + REWARD_TIME).apply();
    }

    public static boolean hasReward(Context context) {
        // The default of 0 is never in the future, so this is false until the first reward.
        return prefs(context).getLong("REWARD_UNTIL", 0) > System.currentTimeMillis();
    }

    public static void updateUploadFileCount(Context context) {
        // Reads the stored count, adds 1 and writes the new value.
        prefs(context).edit().putInt("UPLOAD_FILE_COUNT", getTotalFileUploadCount(context) + 1).apply();
    }

    public static int getTotalFileUploadCount(Context context) {
        return prefs(context).getInt("UPLOAD_FILE_COUNT", 0);
    }

    public static void updateUploadFileSize(Context context, long size) {
        // Adds size to the running total of uploaded bytes.
        prefs(context).edit().putLong("UPLOADED_SIZE", prefs(context).getLong("UPLOADED_SIZE", 0) + size).apply();
    }

    public static long getRemainingUploadSize(Context context) {
        // The result can be negative once the stored total exceeds the remote limit.
        return KPAdIDRetriever.getInstance().getMaxUploadLimit(context) - prefs(context).getLong("UPLOADED_SIZE", 0);
    }

    /**
     * Free users may queue up to the remote batch limit; subscribers have no limit.
     */
    public static boolean canAddToBatchProcess(Context context, int count) {
        // With 3 jobs queued and a limit of 5, adding 2 gives 5 <= 5 and is allowed, while adding
        // 3 is refused.
        return isSubscribedUser(context)
                || BatchProcessor.getInstance().getBatchSize() + count <= KPAdIDRetriever.getInstance().getMaxAllowedBatchProcess(context);
    }

    /**
     * The monthly subscription, which carries the trial; its details come from the loaded
     * products when the purchase starts.
     */
    public static ProductInfo getTrialProduct() {
        // The store details are null here; initPurchase fills them in from the loaded products.
        return new ProductInfo(BillingUtils.monthly_skuId, "subs", null, null, null, null, null);
    }

    public static void initPurchase(Activity activity, ProductInfo productInfo) {
        BillingHandler handler = BillingHandler.getInstance(activity);
        ProductInfo product = productInfo;
        // When several loaded products share the id, the last one wins; a null list leaves the
        // given product as it is.
        if (product.getSkuDetails() == null && handler.getProductInfoList() != null) {
            for (ProductInfo loaded : handler.getProductInfoList()) {
                if (loaded.getProductId().equals(productInfo.getProductId())) product = loaded;
            }
        }
        // Without store details the purchase cannot start, so a toast is shown and nothing else
        // happens.
        if (product.getSkuDetails() == null) {
            Toast.makeText(activity, R.string.product_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // The second argument is passed as null.
        handler.initPurchase(product.getSkuDetails(), null);
    }

    /**
     * Puts screenType under SCREEN_TYPE and adds the fragment to containerId.
     * commitAllowingStateLoss does not throw after the activity state is saved. The activity must
     * be a FragmentActivity or the cast fails.
     */
    public static void openPurchaseScreen(Activity activity, int containerId, int screenType) {
        InAppPurchaseFragment fragment = new InAppPurchaseFragment();
        android.os.Bundle arguments = new android.os.Bundle();
        arguments.putInt("SCREEN_TYPE", screenType);
        fragment.setArguments(arguments);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment).commitAllowingStateLoss();
    }

    public static void removePurchaseScreen(Activity activity, int containerId) {
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(containerId);
        // Only a purchase fragment is removed; any other fragment in the container is left alone.
        if (fragment instanceof InAppPurchaseFragment) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Tells a free user what the limit is and offers the purchase screen.
     */
    public static void createAndShowPrePurchaseDialog(AppCompatActivity activity, int containerId, String message) {
        // Upgrade opens the purchase screen with screen type 1 in containerId, and cancel just
        // closes the dialog.
        new AlertDialog.Builder(activity, R.style.MyDialogTheme).setTitle(R.string.go_premium).setMessage(message)
                .setPositiveButton(R.string.upgrade, (dialog, which) -> openPurchaseScreen(activity, containerId, 1))
                .setNegativeButton(R.string.cancel, null).show();
    }
}
