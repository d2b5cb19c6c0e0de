package com.draranor.audio_video_manager.processorFactory;

/**
 * How a job encodes: SIMPLE, CBR (a bitrate) or VBR (a quality) for audio; CONVERT, COMPRESS or
 * HIGH_QUALITY_COMPRESS for video.
 */
public enum EncodingType {
    SIMPLE, CBR, VBR, CONVERT, COMPRESS, HIGH_QUALITY_COMPRESS
}
