package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.FFmpeg;

/**
 * Holds the one ffmpeg engine that every processor runs its commands on, so a cancel reaches
 * whatever is running.
 */
public class CommandProcessor {
    private static CommandProcessor instance;
    private final FFmpeg ffmpeg = new FFmpeg();

    public static synchronized CommandProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new CommandProcessor();
        }
        return instance;
    }

    public FFmpeg getFFmpeg() {
        return ffmpeg;
    }
}
