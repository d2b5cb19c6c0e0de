package com.draranor.audio_video_manager.utilities;

/**
 * The app's debug log.
 */
public class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
