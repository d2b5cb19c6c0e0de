package com.draranor.audio_video_manager._enum;

/**
 * Container formats of the inputs and outputs; the name, lower-cased, is ffmpeg's format name.
 */
public enum FileFormat {
    GP3, AVI, FLV, F4V, WEBM, MP4, MPG, MOV, MTS, TS, MKV, M4V, MPEG, WMV, VOB, DAV, DAT, MOD,
    WAV, MP3, OGG, AC3, AAC, M4A, AMR, PCM, FLAC, UNKNOWN
}
