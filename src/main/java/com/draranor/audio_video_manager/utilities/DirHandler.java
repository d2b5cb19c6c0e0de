package com.draranor.audio_video_manager.utilities;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Keeps the app folder where the storage location says: when the location changed, the old app
 * folder is moved (renamed) to the new place, then the tool folders are made.
 */
public class DirHandler {
    private static final String MAIN_DIR = "MAIN_DIR";
    private final Context context;

    public DirHandler(Context context) {
        this.context = context;
    }

    public void checkAndRenameMainDir() {
        String current = MetaData.APP_DIRECTORY;
        String previous = PreferenceManager.getDefaultSharedPreferences(context).getString(MAIN_DIR, null);
        File newDir = new File(current);
        if (previous != null && !previous.equals(current) && new File(previous).isDirectory() && !newDir.exists()) {
            newDir.getParentFile().mkdirs();
            new File(previous).renameTo(newDir);
        }
        Utilities.updateStorageLocation();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(MAIN_DIR, current).apply();
    }
}
