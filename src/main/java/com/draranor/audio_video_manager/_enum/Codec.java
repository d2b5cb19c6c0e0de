package com.draranor.audio_video_manager._enum;

/**
 * Audio and video codecs by the names ffmpeg knows them, joined straight into its arguments, and
 * the option values FAST, RECOMMENDED and NONE.
 */
public enum Codec {
    aac, ac3, mp1, mp2, mp3, amr_nb, amr_wb, wmav1, wmav2, vorbis, opus, alac, flac, speex, pcm, wma,
    h264, mpeg4, mpeg1video, mpeg2video, flv1, vp6, vp8, vp9, wmv1, wmv2, av1, vp6f, h261, h262, h263, h265, hevc, h266,
    FAST, RECOMMENDED, NONE
}
