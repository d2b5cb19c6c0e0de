/*
 * Builds and runs ffmpeg commands that convert or compress a video described by a ProcessingInfo.
 * process requests write permission, builds the argument array through generateProcessingCommand
 * and runs it only when the input file exists. Every encoding type it handles goes through
 * convertVideo, which takes its codec options from VideoConversionHelper. Those options depend on
 * the formats read from the input and output extensions, the input's rotation and whether
 * compression was requested. compressVideo builds its own H.264 command from a template whose
 * scale and audio bitrate come from ProcessingInfo.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.utilities.Log;
import com.draranor.audio_video_manager.utilities.videoconversionhelper.VideoConversionHelper;

public class VideoConverter extends SharedMethods implements Processor {

    public VideoConverter(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        super(context, executeBinaryResponseHandler);
    }

    /**
     * Reads the input's audio codec from the file info text, between "Audio:" and the next
     * newline. Only when that codec contains amr does it pick an encoder the output container
     * accepts; for example, AMR audio going to .webm gives "-acodec vorbis ". Other audio, an
     * unknown output extension, a container with no case here, or a failed slice all give an empty
     * string.
     */
    private String getAudioCodec(ProcessingInfo processingInfo) {
        String outputFilePath = processingInfo.getOutputFilePath();
        String extension = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        String fileData = processingInfo.getFileInfoMsg();
        FileFormat outputFormat = getVideoFormat(extension);
        String codec = "";

        try {
            // If the message is null or the slice bounds are invalid, the exception is ignored and
            // codec stays empty, which leads to the empty return.
            codec = fileData.substring(fileData.indexOf("Audio:") + 6, fileData.indexOf('\n', fileData.indexOf("Audio:")));
        } catch (Exception e) {

        }
        codec = codec.toLowerCase();

        if (outputFormat != null) {
            if (codec.contains("amr")) {

                switch (outputFormat) {
                    case FLV:
                    case MOV:
                    case MP4:
                    case M4V:
                    case MKV:
                    case AVI:
                    case GP3:
                        return "-acodec aac ";
                    case MPG:
                    case MPEG:
                        return "-acodec mp3 ";
                    case VOB:
                    case MTS:
                        return "-acodec ac3 ";
                    case WEBM:
                        return "-acodec vorbis ";
                }
            }
        }
        return "";
    }

    /**
     * Option fragment for a pair of formats, padded with spaces on both sides so it can sit
     * between tokens. A null input format, or an output in the same format, needs no options and
     * gives a single space. VOB to WEBM only restricts the audio channel layouts. GP3 output
     * forces h263 video at 176x144 with mono 8 kHz AAC.
     */
    private String getCodec(FileFormat inputFormat, FileFormat outputFormat) {

        if (inputFormat == null || inputFormat == outputFormat)
            return " ";

        if (inputFormat == FileFormat.VOB && outputFormat == FileFormat.WEBM) {
            return " -af aformat=channel_layouts=\"7.1|5.1|stereo\" ";
        }
        String option;
        switch (outputFormat) {
            case GP3:
                option = " -vcodec h263 -acodec aac -ar 8000 -b:a 12.20k -ac 1 -s 176x144 ";
                break;
            case FLV:
                option = " -f flv -ar 44100 ";
                break;
            case MPG:
            case MPEG:
                option = " -f dvd ";
                break;
            case WMV:
                option = " -vcodec wmv2 ";
                break;
            case MTS:
                option = " -vcodec libx264 -r 30000/1001 -b:v 21M -acodec ac3 ";
                break;
            default:
                option = " ";
        }
        return option;
    }

    /**
     * Derives both formats from the text after the last dot of each path and treats COMPRESS and
     * HIGH_QUALITY_COMPRESS as needing compression. It hands all of this, with the rotation, to
     * VideoConversionHelper. convertVideo places the result straight between the input and output
     * placeholders, so the result must carry its own leading and trailing spaces.
     */
    private String getCodec(ProcessingInfo processingInfo) {
        String inputFilePath = processingInfo.getInputFilePath();
        String outputFilePath = processingInfo.getOutputFilePath();
        String inputExtension = inputFilePath.substring(inputFilePath.lastIndexOf('.') + 1, inputFilePath.length());
        String outputExtension = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        FileFormat inputFormat = getVideoFormat(inputExtension);
        FileFormat outputFormat = getVideoFormat(outputExtension);
        int rotation;
        boolean needCompress = processingInfo.getEncodingType() == EncodingType.COMPRESS ||
                processingInfo.getEncodingType() == EncodingType.HIGH_QUALITY_COMPRESS;

        rotation = getVideoRotation(processingInfo.getInputFilePath());
        return VideoConversionHelper.getInstance().getCodecs(processingInfo, inputFormat, outputFormat, rotation, needCompress);
    }

    /**
     * Returns the rotation in degrees from the video's metadata. It returns 0 when the source
     * cannot be opened or the value is missing or not a number. release runs in its own try, so it
     * is attempted even after an extraction failure.
     */
    private int getVideoRotation(String filePath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        int rotationDegree = 0;
        try {
            mediaMetadataRetriever.setDataSource(context, Uri.parse(filePath));
            rotationDegree = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotationDegree;
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    /**
     * Re-encodes to baseline H.264 scaled to the requested height, with a width of -2 so ffmpeg
     * keeps the aspect ratio and an even width. An audio bitrate is added only when both bitrates
     * are known and differ, ignoring case; original "128" and requested "96" add "-b:a 96k". 3GP
     * output forces the 3gp muxer and AAC, adding -ac 2 along with the bitrate. Other outputs take
     * getAudioCodec's fragment instead.
     */
    public String[] compressVideo(ProcessingInfo processingInfo) {
        String command = "";
        String outputFilePath = processingInfo.getOutputFilePath();
        String extension = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());

        String aBitrate_orig = processingInfo.getOriginalAudioBitrate();
        String aBitrate_req = processingInfo.getBitrate();

        boolean aCodecFound = false;
        if (aBitrate_req != null
                && aBitrate_orig != null
                && !aBitrate_orig.equalsIgnoreCase(aBitrate_req)) {
            aCodecFound = true;
        }

        if (getVideoFormat(extension) == FileFormat.GP3) {
            command = "-y -hide_banner -i INPUT_FILE_PATH" +
                    " -f 3gp" +
                    " -vcodec libx264 -profile:v baseline -level 3.0 -pix_fmt yuv420p -color_range 2" +
                    " -acodec aac " +
                    (aCodecFound ? "-b:a " + aBitrate_req + "k -ac 2 " : "") +
                    "-vf scale=WIDTH:HEIGHT" +
                    " OUTPUT_FILE_PATH";
        } else {
            command = "-y -hide_banner -i INPUT_FILE_PATH" +
                    " -vcodec libx264 -profile:v baseline -level 3.0 -pix_fmt yuv420p -color_range 2" +
                    " -vf scale=WIDTH:HEIGHT " +
                    getAudioCodec(processingInfo) +
                    (aCodecFound ? "-b:a " + aBitrate_req + "k " : "") +
                    "OUTPUT_FILE_PATH";
        }

        String cmds[] = command.split(" ");
        replaceSubstring(cmds, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(cmds, "WIDTH", "-2");
        replaceSubstring(cmds, "HEIGHT", processingInfo.getVideoScale());
        replaceSubstring(cmds, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("VIDEO_COMPRESSIOIN_COMMAND", cmds);
        return cmds;
    }

    public String[] convertVideo(ProcessingInfo processingInfo) {
        String command = "-y -hide_banner -i INPUT_FILE_PATH" +
                getCodec(processingInfo) + "OUTPUT_FILE_PATH";
        String[] cmds = command.split(" ");
        replaceSubstring(cmds, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(cmds, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("VIDEO_CONVERSION_COMMAND", cmds);
        return cmds;
    }

    /**
     * COMPRESS, HIGH_QUALITY_COMPRESS and CONVERT all go through convertVideo, where getCodec
     * passes the compression flag on. Any other type gives an empty array.
     */
    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String command[] = null;
        switch (processingInfo.getEncodingType()) {
            case COMPRESS:
            case HIGH_QUALITY_COMPRESS:
            case CONVERT:
                command = convertVideo(processingInfo);
                break;
            default:
                command = new String[0];
        }
        return command;
    }

    /**
     * The command is built before the existence check. When the input file is missing, nothing is
     * executed and this call hands nothing to the response handler.
     */
    @Override
    public void process(ProcessingInfo processingInfo) {
        Log.d(TAG, "processing here");
        String[] command = generateProcessingCommand(processingInfo);
        getWritePermission(context);
        if (isValidFile(processingInfo.getInputFilePath())) {
            executeCommand(command);
        }
    }
}
