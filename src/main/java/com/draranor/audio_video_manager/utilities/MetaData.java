package com.draranor.audio_video_manager.utilities;

/**
 * Process-wide values: the app folder and one output folder a tool under it, counters and delays.
 * The folders follow APP_DIRECTORY through Utilities.updateStorageLocation.
 */
public class MetaData {
    public static String APP_DIRECTORY = Utilities.getDefaultStorageLocation();
    public static String TEMP_DIR;
    public static String AUDIO_CONVERTER_DIR;
    public static String AUDIO_MERGER_DIR;
    public static String VIDEO_CONVERTER_DIR;
    public static String VIDEO_CUTTER_DIR;
    public static String VIDEO_TO_AUDIO_DIR;
    public static String AUDIO_CUTTER_DIR;

    public static int CURRENT_COUNTER = 0;
    public static int MAIN_PAGE_ENTRY_COUNTER = 0;
    public static int MAX_SESSION_FOR_PURCHASE_SCREEN = 5;
    public static long BANNER_AD_CALL_DELAY = 1000;
    public static long INTERSTITIAL_CALL_DELAY = 500;
    /**
     * Highest output height a re-encode may scale to.
     */
    public static int MAX_RESOLUTION = 1080;
    public static String ORIGINAL_BITRATE = "original";
    public static boolean purchaseStatusUpdated = false;

    static {
        Utilities.updateStorageLocation();
    }
}
