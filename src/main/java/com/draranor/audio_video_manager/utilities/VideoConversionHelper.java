/*
 * Builds the codec part of an ffmpeg command line for converting a video into a target FileFormat.
 * getCodecs cuts the video and audio stream descriptions out of an ffmpeg log and uses
 * checkExistence to test each one against the codecs the target container can hold. It combines
 * that result with stream-count, size and audio-rate inputs to decide, for each stream, whether to
 * copy it, resize it or give it a new bitrate. getCodec turns those decisions into an option
 * string padded with spaces so it can sit between other arguments. Everything is static and keeps
 * no state.
 */
package com.draranor.audio_video_manager.utilities;

import com.draranor.audio_video_manager._enum.FileFormat;

public class VideoConversionHelper {

    /**
     * A stream is copied only when all checks agree: its codec matches the target,
     * streamCntThreshold is 0, the two size strings are equal when both are given, the video is
     * not MJPEG, and the two audio rates are equal when both are given. A null log or a missing
     * marker leaves the description empty, and an empty description matches only the "any" lists.
     */
    public static String getCodecs(FileFormat sourceFileFormat, FileFormat formatData, String ffmpegLog, int streamCntThreshold,
                                   String preset, String inputFileAudioRate, String outputFileAudioRate, String inputFileVideoHeight, String outputFileVideoWidth) {

        String afs ="";
        String vfs="";
        try{
            // Keeps the text from the first "Video:" to the end of that line; for "Video: h264
            // (High), yuv420p" followed by a newline, vfs is " h264 (High), yuv420p". With no
            // newline after it, indexOf gives -1, substring throws, and vfs stays empty.
            if (ffmpegLog.contains("Video:"))
                vfs = ffmpegLog.substring(ffmpegLog.indexOf("Video:") + 6, ffmpegLog.indexOf('\n', ffmpegLog.indexOf("Video:")));
        }catch (Exception ignore){

        }
        boolean vcopy = checkExistence(getVideoCodecsRequiredFor(formatData), vfs);
        if(streamCntThreshold !=0) vcopy =false;

        if((inputFileVideoHeight!=null) && (outputFileVideoWidth!=null)){

            if(vcopy&& inputFileVideoHeight.equalsIgnoreCase(outputFileVideoWidth)) vcopy =true;
            else vcopy =false;

        }

        // An MJPEG video stream makes both streams re-encode further down, even when their codec
        // lists matched.
        boolean imageVideoFile = vfs.toLowerCase().contains("mjpeg");
        try{
            if (ffmpegLog.contains("Audio:"))
                afs = ffmpegLog.substring(ffmpegLog.indexOf("Audio:") + 6, ffmpegLog.indexOf('\n', ffmpegLog.indexOf("Audio:")));
        }catch (Exception ignore){

        }
        boolean acopy = checkExistence(getAudioCodecsRequiredFor(formatData), afs);

        if(imageVideoFile){
            acopy =vcopy =false;
        }

        if((inputFileAudioRate!=null)&&(outputFileAudioRate!=null)){
            if(acopy&& inputFileAudioRate.contentEquals(outputFileAudioRate)) acopy=true;
            else acopy =false;
        }
        boolean resize=false;
        // resize depends only on whether the two size strings differ, ignoring case; when video is
        // copied, getCodec ignores it, except in the GP3 branch, which always applies it.
        if((inputFileVideoHeight!=null)&&(!inputFileVideoHeight.equalsIgnoreCase(outputFileVideoWidth))) resize =true;


        boolean changeAudioBitrate = false;
        // A differing rate turns off audio copy above and adds "-b:a <rate>k" in getCodec.
        if(inputFileAudioRate != null && outputFileAudioRate != null){
            if(!inputFileAudioRate.equalsIgnoreCase(outputFileAudioRate)){
                changeAudioBitrate = true;
            }
        }

        return getCodec(vcopy, acopy, sourceFileFormat, formatData, preset,changeAudioBitrate,
                outputFileAudioRate, resize, outputFileVideoWidth);
    }

    /**
     * A null sourceFileFormat returns a single space, and a null formatData makes the switch throw
     * NullPointerException. Example: MP4 with vc true, ac false, changeAudioBitrate true and rate
     * 128 gives " -f mp4 -vcodec copy -acodec aac -b:a 128k ".
     */
    private static String getCodec(boolean vc, boolean ac, FileFormat sourceFileFormat, FileFormat formatData,
                                   String preset, boolean changeAudioBitrate, String outputFileAudioRate, boolean resize,
                                   String outputFileVideoWidth) {

        if(sourceFileFormat==null) return " ";
        switch ( formatData) {

            case MP4:
                return " -f mp4 -vcodec " + (vc?"copy":getVideoEncodingOption(preset, resize,outputFileVideoWidth)) + " -acodec " + (ac?"copy":"aac")+(changeAudioBitrate?(" -b:a " +outputFileAudioRate+"k"):"")+" ";

            case M4V:
                return " -vcodec " + (vc?"copy":getVideoEncodingOption(preset,resize,outputFileVideoWidth)) + " -acodec " + (ac?"copy":"aac")+(changeAudioBitrate?(" -b:a " +outputFileAudioRate+"k"):"")+" ";

            case MOV:
                return " -vcodec "+(vc?"copy":getVideoEncodingOption(preset, resize,outputFileVideoWidth))+" -acodec "+(ac?"copy":"aac")+(changeAudioBitrate?(" -b:a " +outputFileAudioRate+"k"):"")+" ";

            case MKV:
                return " -vcodec "+(vc?"copy":getVideoEncodingOption(preset, resize,outputFileVideoWidth))+" -acodec "+(ac?"copy":"aac")+(changeAudioBitrate?(" -b:a " +outputFileAudioRate+"k"):"")+" ";

            case AVI:
                return " -vcodec " + (vc?"copy":getVideoEncodingOption(preset, resize,outputFileVideoWidth)) + " -acodec " + (ac?"copy":"aac")+(changeAudioBitrate?(" -b:a "+ outputFileAudioRate+"k"):"")+" ";

            case FLV:
                return " -vcodec " + (vc?"copy":"flv1") + " -acodec " + (ac?"copy":"aac")+" -ar 44100 ";

            // Ignores the copy flags and always re-encodes, with a fixed frame rate, a fixed video
            // bitrate and AC-3 audio.
            case MTS:
                return " -vcodec libx264 -r 30000/1001 -b:v 21M -acodec ac3 ";

            case MPG:
            case MPEG:
                return " -vcodec " + (vc?"copy":"mpeg2video") + " -acodec " + (ac?"copy":"mp3") + " ";

            case WEBM:
                return " -vcodec " +(vc?"copy":"vp8") + " -acodec " + (ac?"copy":"vorbis") + " ";

            case VOB:
                return " -vcodec " +(vc?"copy":"mpeg2video") + " -acodec " + (ac?"copy":"ac3") + " ";

            // Always re-encodes video with libx264 whatever vc says, applies the preset and resize
            // directly, and adds -ac 2 (two audio channels) whenever the audio bitrate changes.
            case GP3:
                return " -f 3gp -vcodec "+("libx264")+" -profile:v baseline -level 3.0 -pix_fmt yuv420p -color_range 2"+(preset!=null?(" -preset "+preset+""):"")+(resize?(" -vf scale=-2:"+outputFileVideoWidth):"")+" -acodec "+(ac?"copy":"aac")+(changeAudioBitrate?(" -b:a " +outputFileAudioRate+"k"+" -ac 2"):"")+" ";

            // Sets only the video codec; no audio option is added.
            case WMV:
                return " -vcodec wmv2 ";

            default:
                return " ";

        }


    }

    private static String[] getVideoCodecsRequiredFor(FileFormat formatData) {

        switch (formatData){

            case MP4:
                return new String[] { "h264", "mpeg4","mpeg2video","mpeg1video"};

            case GP3:
                return new String[] { "h263"};


            case MOV:
                return new String[] { "flv1", "h264", "mpeg4", "mpeg2video", "mpeg1video"};

            case MKV:
                // "any" makes checkExistence accept every stream, so MKV and AVI can always copy
                // video.
                return new String[] {"any"};

            case AVI:
                return new String[] {"any"};

            case FLV:
                return new String[] { "h264", "vp6", "flv1", "vp6f"};

            case MTS:
                return new String[] { "h264", "mpeg4"};

            case MPG:
            case MPEG:
                return new String[] { "mpeg2video", "mpeg1video" };

            case VOB:
                return new String[] { "mpeg2video", "mpeg1video" };

            case WEBM:
                return new String[] { "vp8", "vp9" , "av1"};

            case M4V:
                return new String[] { "h264"};

        }
        // Formats with no case here return null, and checkExistence then reports no match, forcing
        // a re-encode.
        return null;
    }
    /**
     * Returns the value that follows -vcodec, so the codec name comes first and the profile,
     * pixel-format and optional preset and scale flags follow it. ffmpeg's scale=-2:N sets the
     * height to N and picks an even width that keeps the aspect ratio; preset fast with resize to
     * 720 ends in "-preset fast -vf scale=-2:720".
     */
    private static String getVideoEncodingOption(String preset, boolean resize,String outputFileVideoWidth) {
        return "h264 -profile:v baseline -level 3.0 -pix_fmt yuv420p -color_range 2" + (preset != null ? " " + "-preset " + preset + "" : "") + (resize ? (" -vf scale=-2:" + outputFileVideoWidth) : "");

    }


    /**
     * Lowercases the stream text, then checks only the first occurrence of each name, which counts
     * when the characters on both sides are not letters: "h263" matches " h263, yuv420p" but not "
     * h263p". A name found next to a letter returns false at once without trying later names, and
     * a name touching either end of the text makes charAt throw, after which the loop moves on.
     */
    private static boolean checkExistence(String[] requiredCodec, String streamInfo){

        streamInfo = streamInfo.toLowerCase();

        if (requiredCodec != null) {

            for (String current : requiredCodec){

                if (current.equals("any")) return true;
                /*
                * these code will check if the input codec is already supported by target format
                * */
                if (streamInfo.contains(current)){
                    int pos = streamInfo.indexOf(current);
                    try {
                        char before = streamInfo.charAt(pos - 1);
                        char after = streamInfo.charAt(pos + current.length());

                        if (!Character.isLetter(before) && !Character.isLetter(after))
                            return true;
                        return false;
                    } catch (Exception e) {
                        // codec name touches the edge of the stream info; try the next one
                    }
                }
            }
        }
        return false;
    }

    /**
     * Public, unlike the video list; formats with no case here, such as WMV, get null, which
     * checkExistence treats as no match.
     */
    public static String[] getAudioCodecsRequiredFor(FileFormat formatData) {

        switch (formatData){



            case MP4:
                return new String[] { "aac", "mp3"};

            case GP3:
                return new String[] { "aac", "amr_nb","amr_wb"};

            case MOV:
                return new String[] { "aac", "mp3" ,"mp2","ac3"};

            case MKV:
                return new String[] {"any"};

            case AVI:
                return new String[] {  "aac", "mp3" };

            case FLV:
                return new String[] {  "aac", "mp3" };

            case MPG:
            case MPEG:
                return new String[] { "mp1", "mp2" , "mp3"};

            case VOB:
                return new String[] { "ac3", "mp2" };


            case M4V:
            case MTS:
                return new String[] { "aac","ac3"};

            case WEBM:
                return new String[] { "vorbis","opus" };

        }
        return null;
    }

}
