package com.draranor.audio_video_manager._enum;

/**
 * The columns a file list can be ordered by.
 */
public enum OrderBy {
    TITLE, DURATION, SIZE, LAST_MODIFIED
}
