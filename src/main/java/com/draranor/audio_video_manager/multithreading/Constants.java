package com.draranor.audio_video_manager.multithreading;

import com.draranor.audio_video_manager.utilities.MetaData;

/**
 * The concat list that FileMerger writes under MetaData.TEMP_DIR and ffmpeg reads back;
 * tempFilePath follows TEMP_DIR when the storage location moves.
 */
public class Constants {
    public static String tempFileName = "merge_list.txt";
    public static String tempFilePath = MetaData.TEMP_DIR + "/" + tempFileName;
}
