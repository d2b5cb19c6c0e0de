/*
 * Shared constants for batch processing: local-broadcast action names, intent extra keys,
 * notification ids, the pause between queued tasks, and lower-case fragments of ffmpeg error
 * output that failures are matched against.
 */
package com.draranor.audio_video_manager.batch_processing.constants;

public class Constants {
    public static final String NEW_CONVERSION = "NEW_CONVERSION";
    public static final String PROCESS_COMPLETE = "PROCESS_COMPLETE";
    public static final String CANCEL_CONVERSION = "CANCEL_CONVERSION";
    public static final String UPDATE_PROGRESS = "UPDATE_PROGRESS";
    public static final String currentKey = "current";
    public static final String totalKey = "total";
    public static final String messageKey = "message";
    public static final String progressKey = "progress";
    public static final String inputFileNameKey = "input_file_name";
    public static final String inputFilePathKey = "input_file_path";
    public static final String DATASET_CHANGE = "DATASET_CHANGE";
    /**
     * Milliseconds the service waits after one task ends before it dispatches the next. It is not
     * final, so it can be changed at runtime.
     */
    public static long DELAY_BETWEEN_TASKS = 500L;
    public static final int NOTIFICATION_ID = 111;
    public static final int RESULT_NOTIFICATION_ID = 222;
    public static final String UPDATE_NOTIFICATION_COUNTER = "UPDATE_NOTIFICATION_COUNTER";
    public static String startBatchProcessKey = "START_BATCH_PROCESS";

    public static boolean canShowBatchBtnGuide = true ;

    public static final String CANCEL_CURRENT_PROCESS = "CANCEL_CURRENT_PROCESS";
    public static String currentProcessPosKey = "current_pos";

    public static int MAX_PROGRESS = 100 ;

    /**
     * These are kept in lower case because the service lower-cases the ffmpeg failure text before
     * calling contains with them.
     */
    public static CharSequence FFMPEG_LOW_SPACE_MSG = "no space left on device";
    public static CharSequence FFMPEG_CORRUPTED_FILE_MSG = "moov atom not found";
    public static CharSequence STREAM_NOT_FOUND_MSG = "does not contain any stream";
}
