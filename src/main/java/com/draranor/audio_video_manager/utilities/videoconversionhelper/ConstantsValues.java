/*
 * Holds the per-container codec tables and the shared command state that CommonVideoMethods builds
 * on. The "required for" methods list, in lowercase, the audio or video codecs treated as
 * compatible with each container. They return a new array on each call, or null for a null or
 * unlisted format. The "best" methods pick the codec to re-encode with and fall back to
 * Codec.RECOMMENDED. The static fields are shared by every instance and subclass, and the getters
 * return the arrays themselves, so a change made through them is seen everywhere.
 */
package com.draranor.audio_video_manager.utilities.videoconversionhelper;

import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;

public class ConstantsValues {
    /**
     * Holds the last filter computed by setPaddingFilter, which buildVideoCodecOptions appends
     * when no scaling is asked for. Being static and mutable, it carries over between conversions
     * until it is set again.
     */
    protected static String videoFilter = "";

    /**
     * Video filter options every re-encode gets; empty, since the padding filter comes through
     * videoFilter.
     */
    protected static final String DEFAULT_VIDEO_FILTER = "";

    /**
     * isMultipleSupported maps a "3GP" extension onto the "GP3" entry here; matching is
     * case-insensitive.
     */
    protected static String[] multiSupportedFormats = {"MP4", "F4V", "VOB", "MKV", "3G2", "GP3", "MOV", "M4V"};

    /**
     * getSubtitleStreamMapping compares each subtitle stream's codec against these exactly. A
     * codec not listed causes that stream to be excluded from the output.
     */
    protected static String[] supportedSubtitleCodecs = {"subrip", "ass", "mov_text", "srt", "ssa", "webvtt"};

    public final int ACTUALCODEC = 0;
    public final int FASTCODEC = 1;
    public final int RECOMMENDEDCODEC = 2;


    /**
     * Order matters: getInputAudioCodec returns the first entry found in the stream text, and
     * containsAnyCodec stops at the first entry that occurs at all. A null or unlisted format
     * yields null, which makes the audio copy check refuse.
     */
    public String[] getAudioCodecsRequiredFor(FileFormat format) {
        if (format == null) return null;
        String[] audioCodecs;
        switch (format) {
            case MPG:
            case MPEG:
                audioCodecs = new String[]{"mp3", "mp2", "mp1"};
                break;
            case MTS:
            case M4V:
                audioCodecs = new String[]{"aac", "ac3"};
                break;
            case MP4:
                audioCodecs = new String[]{"aac", "mp3", "mp2"};
                break;
            case MKV:
                audioCodecs = new String[]{"aac", "mp3", "ac3", "mp2", "opus", "vorbis", "flac", "alac", "mp1"};
                break;
            case GP3:
                audioCodecs = new String[]{"aac", "amr_nb", "amr_wb"};
                break;
            case MOV:
                audioCodecs = new String[]{"aac", "mp3", "ac3", "mp2"};
                break;
            case F4V:
                audioCodecs = new String[]{"aac", "mp3"};
                break;
            case AVI:
                audioCodecs = new String[]{"aac", "mp3", "ac3", "mp2", "amr_nb", "flac", "wma", "amr_wb"};
                break;
            case WEBM:
                audioCodecs = new String[]{"vorbis", "opus"};
                break;
            case VOB:
                audioCodecs = new String[]{"ac3", "mp2"};
                break;
            case FLV:
                audioCodecs = new String[]{"aac", "mp3", "speex"};
                break;
            case WMV:
                audioCodecs = new String[]{"wmav1", "wmav2", "wma"};
                break;
            case TS:
                audioCodecs = new String[]{"aac", "mp3", "ac3", "mp2"};
                break;
            default:
                audioCodecs = null;
        }
        return audioCodecs;
    }

    /**
     * Gives the codec used when re-encoding audio into each container; for example, MTS gets ac3.
     * Codec.RECOMMENDED comes back for a null or unlisted format, so resolveAudioCodec can return
     * RECOMMENDED unchanged.
     */
    public Codec getBestAudioCodecFor(FileFormat format) {
        if (format == null) return Codec.RECOMMENDED;
        Codec codec;
        switch (format) {
            case MPG:
            case MPEG:
            case AVI:
            case FLV:
                codec = Codec.mp3;
                break;
            case M4V:
            case MTS:
            case TS:
                codec = Codec.ac3;
                break;
            case MP4:
            case MKV:
            case GP3:
            case F4V:
            case MOV:
                codec = Codec.aac;
                break;
            case WEBM:
                codec = Codec.vorbis;
                break;
            case VOB:
                codec = Codec.mp2;
                break;
            case WMV:
                codec = Codec.wmav2;
                break;
            default:
                codec = Codec.RECOMMENDED;
        }
        return codec;
    }

    /**
     * Video counterpart: h264 for the MP4-like group and for TS and MTS, mpeg2video for MPG, MPEG
     * and VOB, with the same RECOMMENDED fallback.
     */
    public Codec getBestVideoCodecFor(FileFormat format) {
        if (format == null) return Codec.RECOMMENDED;
        Codec codec;
        switch (format) {
            case MP4:
            case MKV:
            case GP3:
            case MOV:
            case F4V:
            case M4V:
            case AVI:
            case MTS:
            case TS:
                codec = Codec.h264;
                break;
            case MPG:
            case MPEG:
            case VOB:
                codec = Codec.mpeg2video;
                break;
            case WEBM:
                codec = Codec.vp9;
                break;
            case WMV:
                codec = Codec.wmv2;
                break;
            case FLV:
                codec = Codec.flv1;
                break;
            default:
                codec = Codec.RECOMMENDED;
        }
        return codec;
    }

    public String[] getMultiSupportedFormat() {
        return multiSupportedFormats;
    }

    public String[] getSupportedSubtitleCodecs() {
        return supportedSubtitleCodecs;
    }

    /**
     * checkIfCanCopyVideoStream searches the TS/MTS list to spot mpeg4 input. List order decides
     * which codec getInputVideoCodec reports when several names occur.
     */
    public String[] getVideoCodecsRequiredFor(FileFormat format) {
        if (format == null) return null;
        String[] videoCodecs;
        switch (format) {
            case MP4:
                videoCodecs = new String[]{"h264", "mpeg4", "mpeg2video", "mpeg1video"};
                break;
            case MKV:
                videoCodecs = new String[]{"h264", "mpeg4", "mpeg2video", "mpeg1video", "hevc", "vp9", "vp8", "h262", "h261", "h265", "h266"};
                break;
            case GP3:
                videoCodecs = new String[]{"h264", "mpeg4", "h263"};
                break;
            case MOV:
                videoCodecs = new String[]{"h264", "mpeg4", "mpeg2video", "mpeg1video", "flv1"};
                break;
            case FLV:
                videoCodecs = new String[]{"h264", "flv1", "vp6", "vp6f"};
                break;
            case F4V:
                videoCodecs = new String[]{"h264", "mpeg4", "h263"};
                break;
            case AVI:
                videoCodecs = new String[]{"h264", "mpeg4", "mpeg2video", "mpeg1video", "vp9", "vp8", "hevc", "h265", "h263", "h266"};
                break;
            case MPG:
            case MPEG:
                videoCodecs = new String[]{"mpeg2video", "mpeg1video"};
                break;
            case VOB:
                videoCodecs = new String[]{"mpeg2video", "mpeg1video"};
                break;
            case M4V:
                videoCodecs = new String[]{"h264"};
                break;
            case TS:
            case MTS:
                videoCodecs = new String[]{"h264", "mpeg4", "mpeg2video", "mpeg1video"};
                break;
            case WEBM:
                videoCodecs = new String[]{"vp9", "vp8", "av1"};
                break;
            case WMV:
                videoCodecs = new String[]{"wmv2", "wmv1", "wmv"};
                break;
            default:
                videoCodecs = null;

        }
        return videoCodecs;
    }
}
