package com.draranor.audio_video_manager.utilities;

import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import java.io.File;

/**
 * Output paths by tool, and deletion of outputs and temporary files.
 */
public class FileHandler {

    /**
     * The tool's folder joined with the name and the extension (with its dot); the folder is
     * created if it is missing.
     */
    public static String getSavedFilePath(ProcessorsFactory.ProcessorType processorType, String fileName, String extension) {
        String directory = getDirectory(processorType);
        new File(directory).mkdirs();
        return directory + "/" + fileName + extension;
    }

    public static String getDirectory(ProcessorsFactory.ProcessorType processorType) {
        switch (processorType) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
                return MetaData.AUDIO_CUTTER_DIR;
            case AUDIO_CONVERTER:
                return MetaData.AUDIO_CONVERTER_DIR;
            case AUDIO_MERGER:
                return MetaData.AUDIO_MERGER_DIR;
            case VIDEO_CONVERTER:
                return MetaData.VIDEO_CONVERTER_DIR;
            case VIDEO_CUTTER:
                return MetaData.VIDEO_CUTTER_DIR;
            case VIDEO_TO_AUDIO:
                return MetaData.VIDEO_TO_AUDIO_DIR;
            default:
                return MetaData.TEMP_DIR;
        }
    }

    public static void deleteFile(String path) {
        if (path != null) new File(path).delete();
    }

    public static void deleteTemporaryFile() {
        File[] files = new File(MetaData.TEMP_DIR).listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
