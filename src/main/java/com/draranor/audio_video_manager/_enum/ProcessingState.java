package com.draranor.audio_video_manager._enum;

/**
 * What the video cutter is doing with its file.
 */
public class ProcessingState {
    public enum State {
        IDEAL, CUTTING_FILE, TRIMMING_FILE, SAVING_FILE, MERGING_FILES
    }
}
