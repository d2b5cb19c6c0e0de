/*
 * Static helpers shared across the app. They reset SharedPreferences when the app version changes,
 * wrap small preference reads and writes, and turn content Uris into file paths through the
 * content resolver. They also query screen, network and task state, create the app's directories
 * on a background thread, load drawable resources into views with Glide, and format times and
 * media durations. The class keeps no state of its own. The Context-based preference helpers name
 * their file from the package name plus the context's class simple name, so a value written
 * through one Activity is read back only through a context of the same class.
 */
package com.draranor.audio_video_manager;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.draranor.audio_video_manager.utilities.MetaData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utils {


    private static final String TAG = "_Utils";

    static void createAllDirectories() {
        makeAllDirectories();
    }

    /**
     * This overload names the file by the context's class simple name alone, without the package
     * prefix the other helpers use. The stored VERSION_CODE, defaulting to 0, is compared with the
     * installed versionCode. On a first run or any version change, every key is wiped and the new
     * code is stored; commit writes this synchronously. A NameNotFoundException is printed and the
     * file is left as it is.
     */
    public static void clearSharedPreferenceOnNewInstall(Context context){
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
            int versionCode;
            if (sharedPreferences.getInt("VERSION_CODE", 0) != (versionCode = packageInfo.versionCode)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.putInt("VERSION_CODE", versionCode);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same version-keyed reset, applied to the named file; different files are reset
     * independently, each keeping its own VERSION_CODE.
     */
    public static void clearSharedPreferenceOnNewInstall(Context context, String configFile){
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences sharedPreferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
            int versionCode;
            if (sharedPreferences.getInt("VERSION_CODE", 0) != (versionCode = packageInfo.versionCode)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.putInt("VERSION_CODE", versionCode);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the _data column of the first matching row. It returns null when the query gives no
     * cursor, no rows, or no such column. The finally block closes the cursor on every path,
     * including the early return.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    final int index = cursor.getColumnIndexOrThrow(column);
                    return cursor.getString(index);
                } catch (IllegalArgumentException ex) {
                    // column not available, fall through to null
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    // Builds a path in the Download folder from the _display_name column.
    public static String getDisplayNameColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_display_name";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    final int index = cursor.getColumnIndexOrThrow(column);
                    String displayName = cursor.getString(index);
                    // Joins the external storage root, the Downloads directory name and the
                    // display name. With a root of /storage/emulated/0 and the name song.mp3, this
                    // gives /storage/emulated/0/Download/song.mp3. A null display name is
                    // concatenated as the text "null".
                    String filePath = Environment.getExternalStorageDirectory().toString() + "/"+Environment.DIRECTORY_DOWNLOADS+"/"+displayName;
                    if (!TextUtils.isEmpty(filePath))
                        return filePath;
                } catch (IllegalArgumentException ex) {
                    // column not available, fall through to null
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns -1 when the key is absent.
     */
    public static int getIntFromPreferenceFile(String key, Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(context.getPackageName() + context.getClass().getSimpleName(), Context.MODE_PRIVATE);
        return myPrefs.getInt(key, -1);
    }

    /**
     * On first read of a key, 1 is written through apply and returned, so later reads find the
     * seeded value.
     */
    public static int getIntFromPreferenceFile(String key, SharedPreferences sharedPreferences) {
        if (sharedPreferences.contains(key)) return sharedPreferences.getInt(key, 1);
        else {
            writeIntInPreferenceFile(key, 1, sharedPreferences);
            return 1;
        }
    }

    /**
     * Returns the text after the last '/', e.g. "/a/b/c.mp3" gives "c.mp3". With no slash,
     * lastIndexOf is -1 and the whole string is returned. A trailing slash gives "", and a null
     * path gives the text "null".
     */
    public static String getNameFromFilePath(String filePath) {
        if (filePath == null) return "null";
        int i = filePath.lastIndexOf('/');
        return filePath.substring(i + 1);
    }

    /**
     * Keeps the text after the last ':' and prefixes it by storage. Any occurrence of "primary"
     * selects the internal prefix; otherwise "1234-5678:Music/a.mp3" gives
     * "/storage/sdcard1/Music/a.mp3". With no ':', the whole string is appended.
     */
    public static String getSelectedFilePath(String data) {

        String internalPath = "storage/emulated/0/";

        String selectedPath = "/storage/sdcard1/";

        if (data.contains("primary")) {
            selectedPath = internalPath;
        }
        selectedPath += data.substring(data.lastIndexOf(':') + 1);
        return selectedPath;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the framework has no such dimen, which leaves the result at
        // 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getStringFromPreferenceFile(String key, Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(context.getPackageName() + context.getClass().getSimpleName(), Context.MODE_PRIVATE);
        return myPrefs.getString(key, null);
    }

    /**
     * Asks only when the permission is not yet granted, with request code 1; the answer arrives in
     * the activity's permission-result callback.
     */
    public static void getWritePermission(Activity activity, Context context) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Scales by the display density and truncates, e.g. 10 dp at density 2.75 gives 27 px.
     */
    public static int getpxFromDp(Activity activity, int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) (dp * metrics.density);
    }

    /**
     * Masks the size class out of screenLayout; only the large and xlarge classes count.
     */
    public static boolean isLarge(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True whenever an active network record exists; its connection state is not checked.
        return activeNetwork != null;
    }

    /**
     * Looks only at the first running task. True when that task's top activity has this package
     * name, and also true when the list is empty. False when the list is null or another package
     * is on top.
     */
    public static boolean isTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo!=null) {
            if (taskInfo.size() > 0) {
                if (taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName()))
                    return true;
                else return false;
            } else return true;
        }

        return false;
    }

    private static void makeAllDirectories() {
        makeDir(new File(MetaData.APP_DIRECTORY));
        makeDir(new File(MetaData.TEMP_DIR));
        makeDir(new File(MetaData.VIDEO_CONVERTER_DIR));
        makeDir(new File(MetaData.VIDEO_TO_AUDIO_DIR));
    }

    /**
     * Returns true as soon as the thread starts, before any directory exists and whatever mkdirs
     * reports, so callers cannot rely on the directories being present yet.
     */
    public static boolean makeAllDirs() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.createAllDirectories();
            }
        });
        thread.start();
        return true;
    }

    /**
     * Returns true when the path already exists; otherwise it returns the result of mkdirs, which
     * also creates missing parents.
     */
    public static Boolean makeDir(File file) {
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }

    public static Message makeHandlerMessage(String key, String value) {
        // Message.obtain takes a message from the shared pool; its data Bundle carries the single
        // key and value.
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        message.setData(bundle);
        return message;
    }

    public static void setImageButtonBackgroundWithGlideContext(final Context context, final ImageButton imageButton, int id) {
        // Glide loads the resource asynchronously. The background is set only in onResourceReady
        // and only from API 16 up, since setBackground needs that level; below it nothing is set.
        Glide.with(context)
                .load(id)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable bitmapDrawable, Transition<? super Drawable> transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            imageButton.setBackground(bitmapDrawable);
                    }
                });
    }

    public static void setImageButtonSrcWithGlideContext(final Context context, final ImageButton imageButton, int id) {
        // Loading straight into the ImageButton sets its image content, not its background, unlike
        // the sibling helpers.
        Glide.with(context)
                .load(id)
                .into(imageButton);
    }

    public static void setLinearLayoutBackgroundImageWithGlideContext(final Context context, final LinearLayout linearLayout, int id) {
        Glide.with(context)
                .load(id)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            linearLayout.setBackground(drawable);
                    }
                });
    }

    public static void setViewBackgroundWithGlideContext(final Context context, final View view, int id) {

        Glide.with(context)
                .load(id)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            view.setBackground(drawable);
                    }
                });

    }

    public static int getCounter(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The counter lives in the default preferences, not the per-class file, and reads 0 until
        // updateCounter first writes it.
        return defaultSharedPreferences.getInt("counter", 0);
    }

    public static void updateCounter(Context context, int value) {
        // commit writes synchronously, so a following getCounter sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter", value).commit();
    }

    public static void writeIntInPreferenceFile(String key, int value, Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(context.getPackageName() + context.getClass().getSimpleName(), Context.MODE_PRIVATE);
        // commit blocks until written, while the SharedPreferences overload and the String writer
        // use apply, which writes in the background.
        myPrefs.edit().putInt(key, value).commit();
    }

    public static void writeIntInPreferenceFile(String key, int value, SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putInt(key, value).apply();

    }

    public static void writeStringInPreferenceFile(String key, String value, Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(context.getPackageName() + context.getClass().getSimpleName(), Context.MODE_PRIVATE);
        myPrefs.edit().putString(key, value).apply();
    }

    public static String getTimeFormatStringFromMilliseconds(long milliseconds) {
        // Hours are not wrapped, so the hour field can exceed two digits. Example: 3,723,450 ms
        // gives "01:02:03.450", so ffmpeg's -ss and -t keep sub-second positions. A negative input
        // gives negative fields.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1),
                milliseconds % 1000);
    }

    public static String getDateStringFromTime(long milliseconds) {
        // The fixed pattern and English locale give "dd-MM-yyyy HH:mm:ss" in the device's default
        // time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        Date date = new Date(milliseconds);
        return simpleDateFormat.format(date);
    }

    public static String getAudioDurationAsTimeFormatStringFromString(File file, Activity activity,
                                                                      Context context) {
        // Returns the text "file error" for a missing file, null when MediaPlayer cannot open it,
        // and otherwise the duration formatted as HH:MM:SS.mmm.
        if (!file.exists())
            return "file error";

        // The player is created only to read the duration and is released at once.
        MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(file));
        if (mp == null) return null;
        int duration = mp.getDuration();
        mp.release();
        return getTimeFormatStringFromMilliseconds(duration);
    }

    public static int getAudioDuration(Context context, File file) {
        MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(file));

        // Returns -1 when MediaPlayer cannot open the file; otherwise the duration in
        // milliseconds.
        if (mp == null) return -1;
        int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    public static String getFileLastModifiedDateString(String path) {
        File file = new File(path);
        if (file.exists()) {
            Long lastModified = file.lastModified();
            // This formatter uses the default locale, unlike getDateStringFromTime; a missing path
            // gives "file error".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(lastModified);
            return simpleDateFormat.format(date);
        } else
            return "file error";
    }

}
