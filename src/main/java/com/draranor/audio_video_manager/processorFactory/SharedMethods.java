/*
 * Holds the helpers shared by the video processors. Static lookups turn user-facing strings and
 * file extensions into Codec and FileFormat values, or into ffmpeg audio option fragments.
 * Instance methods run or cancel commands through the FFmpeg object held by the CommandProcessor
 * singleton. The processors build a command string with placeholder tokens, split it on spaces,
 * fill the placeholders with replaceSubstring, log it with visualizeCommandInLog and then pass the
 * array to executeCommand. The response handler given at construction, or later through
 * updateResponseListener, is passed along with each command run.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.bugHandling.IssueTracker;

import java.io.File;

public class SharedMethods {
    public Context context;
    /**
     * Handed to FFmpeg on each executeCommand call, so replacing it with updateResponseListener
     * affects only commands started afterwards.
     */
    private ExecuteBinaryResponseHandler executeBinaryResponseHandler;
    /**
     * Log tag used here and by subclasses that call Log.d(TAG, ...).
     */
    public String TAG = "COMMON_METHODS";

    public SharedMethods(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        this.context = context;
        this.executeBinaryResponseHandler = executeBinaryResponseHandler;
    }

    /**
     * Matches case-insensitively against audio codec names, plus the mode words fast, recommended
     * and none. For example "MP3" becomes Codec.mp3. Any other string returns null, and a null
     * argument throws NullPointerException from toLowerCase.
     */
    public static Codec getAudioCodecFromString(String string) {
        Codec codec = null;
        switch (string.toLowerCase()){
            case "aac":
                codec = Codec.aac;
                break;
            case "ac3":
                codec = Codec.ac3;
                break;
            case "mp1":
                codec = Codec.mp1;
                break;
            case "mp2":
                codec = Codec.mp2;
                break;
            case "mp3":
                codec = Codec.mp3;
                break;
            case "amr_nb":
                codec = Codec.amr_nb;
                break;
            case "amr_wb":
                codec = Codec.amr_wb;
                break;
            case "wmav1":
                codec = Codec.wmav1;
                break;
            case "wmav2":
                codec = Codec.wmav2;
                break;
            case "vorbis":
                codec = Codec.vorbis;
                break;
            case "opus":
                codec = Codec.opus;
                break;
            case "alac":
                codec = Codec.alac;
                break;
            case "flac":
                codec = Codec.flac;
                break;
            case "speex":
                codec = Codec.speex;
                break;
            case "pcm":
                codec = Codec.pcm;
                break;
            case "wma":
                codec = Codec.wma;
                break;
            case "fast":
                codec = Codec.FAST;
                break;
            case "recommended":
                codec = Codec.RECOMMENDED;
                break;
            case "none":
                codec = Codec.NONE;
                break;
        }
        return codec;
    }

    /**
     * Same case-insensitive lookup for video codecs, but with no "none" case, so "none" returns
     * null here. Both h265 and hevc are accepted and map to separate constants.
     */
    public static Codec getVideoCodecFromString(String string) {
        Codec codec = null;
        switch (string.toLowerCase()){
            case "h264":
                codec = Codec.h264;
                break;
            case "mpeg4":
                codec = Codec.mpeg4;
                break;
            case "mpeg1video":
                codec = Codec.mpeg1video;
                break;
            case "mpeg2video":
                codec = Codec.mpeg2video;
                break;
            case "flv1":
                codec = Codec.flv1;
                break;
            case "vp6":
                codec = Codec.vp6;
                break;
            case "vp8":
                codec = Codec.vp8;
                break;
            case "vp9":
                codec = Codec.vp9;
                break;
            case "wmv1":
                codec = Codec.wmv1;
                break;
            case "wmv2":
                codec = Codec.wmv2;
                break;
            case "av1" :
                codec = Codec.av1;
                break;
            case "vp6f" :
                codec = Codec.vp6f;
                break;
            case "h261":
                codec= Codec.h261;
                break;
            case "h262":
                codec= Codec.h262;
                break;
            case "h265":
                codec= Codec.h265;
                break;
            case "hevc":
                codec= Codec.hevc;
                break;
            case "h266":
                codec= Codec.h266;
                break;
            case "h263":
                codec= Codec.h263;
                break;
            case "fast":
                codec = Codec.FAST;
                break;
            case "recommended":
                codec = Codec.RECOMMENDED;
                break;
        }
        return codec;
    }

    /**
     * Null-safe. The extension, given without the dot, is upper-cased and aliases are folded, so
     * "3gpp" gives GP3 and "m2ts" gives MTS. Unrecognised extensions return null, which callers
     * such as VideoConverter.getAudioCodec check for.
     */
    public static FileFormat getVideoFormat(String extension) {
        if(extension == null)
            return null;
        FileFormat format= null;
        switch (extension.toUpperCase()){
            case "3GP":
            case "3GPP":
                format= FileFormat.GP3;
                break;
            case "AVI":
                format=FileFormat.AVI;
                break;
            case "FLV":
                format =FileFormat.FLV;
                break;
            case "F4V":
                format =FileFormat.F4V;
                break;
            case "WEBM":
                format =FileFormat.WEBM;
                break;
            case "MP4":
                format =FileFormat.MP4;
                break;
            case "MPG":
                format =FileFormat.MPG;
                break;
            case "MOV":
                format =FileFormat.MOV;
                break;
            case "MTS":
            case "M2TS":
                format =FileFormat.MTS;
                break;
            case "TS":
                format =FileFormat.TS;
                break;
            case "MKV":
                format =FileFormat.MKV;
                break;
            case "M4V":
                format =FileFormat.M4V;
                break;
            case "MPEG":
                format =FileFormat.MPEG;
                break;
            case "WMV":
                format =FileFormat.WMV;
                break;
            case "VOB":
                format =FileFormat.VOB;
                break;
            case "DAV":
                format =FileFormat.DAV;
                break;
            case "DAT":
                format =FileFormat.DAT;
                break;
            case "MOD":
                format =FileFormat.MOD;
                break;
        }
        return format;
    }

    /**
     * Maps a quality level string from 1 to 5 to a number that grows with the level: "5" gives 8,
     * "3" gives 4 and "1" gives 2. Any other string gives 0, while null throws, as switching on a
     * null String does.
     */
    public static int getVideoQuality(String videoQuality) {
        int quality = 0;
        switch (videoQuality){
            case "5":
                quality = 8;
                break;
            case "4":
                quality = 6;
                break;
            case "3":
                quality = 4;
                break;
            case "2":
                quality = 3;
                break;
            case "1":
                quality = 2;
                break;
        }
        return quality;
    }

    /**
     * Any exception, including one from getInstance, is printed and not rethrown, so callers get
     * no sign that cancelling failed.
     */
    public void cancelConversion() {
        try {
            CommandProcessor.getInstance(context).getFFmpeg().cancelTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the array as one ffmpeg invocation with the handler current at this moment. An
     * exception thrown while starting is only printed and is not reported to the caller.
     */
    public void executeCommand(String[] command) {
        try {
            CommandProcessor.getInstance(context).getFFmpeg().execute(command, executeBinaryResponseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive comparison against audio extensions given without the dot. Unknown
     * extensions give UNKNOWN rather than null, but a null extension throws.
     */
    public FileFormat getAudioFormat(String extension) {
        if (extension.equalsIgnoreCase("wav")) {
            return FileFormat.WAV;
        } else if (extension.equalsIgnoreCase("mp3")) {
            return FileFormat.MP3;
        } else if (extension.equalsIgnoreCase("ogg")) {
            return FileFormat.OGG;
        } else if (extension.equalsIgnoreCase("ac3")) {
            return FileFormat.AC3;
        } else if (extension.equalsIgnoreCase("aac")) {
            return FileFormat.AAC;
        } else if (extension.equalsIgnoreCase("m4a")) {
            return FileFormat.M4A;
        } else if (extension.equalsIgnoreCase("amr")) {
            return FileFormat.AMR;
        } else if (extension.equalsIgnoreCase("pcm")) {
            return FileFormat.PCM;
        } else if (extension.equalsIgnoreCase("flac")) {
            return FileFormat.FLAC;
        } else if (extension.equalsIgnoreCase("mp4")) {
            return FileFormat.MP4;
        } else {
            return FileFormat.UNKNOWN;
        }
    }


    /**
     * Casts the context to Activity. If it is not one, or the request throws, the exception is
     * discarded and the caller carries on.
     */
    public void getWritePermission(Context context) {
        try {
            Utils.getWritePermission(((Activity) context), context);
        } catch (Exception e) {
        }
    }

    /**
     * Returns ffmpeg audio options for an output extension, each ending in a space so it can be
     * concatenated directly before the next token. For example "mp3" gives libmp3lame at 48000 Hz.
     * WAV and FLAC get no options. Extensions without a case of their own, such as amr, pcm, mp4
     * or unknown ones, only force a 48000 Hz sample rate.
     */
    public String getaCodec(String extension) {
        String aCodec;
        switch (getAudioFormat(extension)) {
            case AAC:
            case M4A:
                aCodec = "-c:a aac ";
                break;
            case MP3:
                aCodec = "-acodec libmp3lame -ar 48000 ";
                break;
            case OGG:
                aCodec = "-acodec libvorbis ";
                break;
            case WAV:
                aCodec = "";
                break;
            case AC3:
                aCodec = "-acodec ac3 ";
                break;
            case FLAC:
                aCodec = "";
                break;
            default:
                aCodec = "-ar 48000 ";
        }
        return aCodec;
    }


    /**
     * True only for a non-null path that exists on the file system. The processors use it to skip
     * execution when the input is missing.
     */
    public boolean isValidFile(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    /**
     * Edits the array in place and returns the same array. Scanning from index 0, only the first
     * element that equals or contains replaceWhat is changed, and inside that element every
     * occurrence is replaced. For example, replacing WIDTH with -2 turns the element
     * scale=WIDTH:HEIGHT into scale=-2:HEIGHT. Callers split the template on spaces before
     * substituting, so a file path containing spaces stays one argument.
     */
    public String[] replaceSubstring(String[] command, String replaceWhat, String replaceWith) {

        for (int i = 0; i < command.length; i++) {
            if (command[i].equals(replaceWhat)) {
                command[i] = replaceWith;
                break;
            } else if (command[i].contains(replaceWhat)) {
                command[i] = command[i].replace(replaceWhat, replaceWith);
                break;
            }
        }
        return command;
    }

    public void updateResponseListener(ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        this.executeBinaryResponseHandler = executeBinaryResponseHandler;
    }

    /**
     * Joins the tokens with spaces on a background thread, reports the joined string to
     * IssueTracker and logs it with the message as a prefix. The array is read later on that
     * thread, so callers pass it only after all placeholders are filled.
     */
    public void visualizeCommandInLog(String message, String[] command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String debugString = "";
                for (int i = 0; i < command.length; i++) {
                    debugString += command[i] + " ";
                }
                IssueTracker.getInstance().executingCommand(debugString);
                Log.d(TAG, message + debugString);
            }
        }).start();
    }
}
