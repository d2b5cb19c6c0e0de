/*
 * Extracts the audio track from a media file with an ffmpeg argument array and runs it. The output
 * codec comes from the output path's extension. process calls generateProcessingCommand, which
 * picks one of three builders by encoding type. Each builder asks getCommand for a space-separated
 * template, splits it, and fills the INPUT_FILE_PATH, OUTPUT_FILE_PATH and rate placeholders
 * through the inherited replaceSubstring. The command runs through the inherited executeCommand
 * only after getWritePermission, and only when isValidFile accepts the input path.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

public class VideoToAudio extends SharedMethods implements Processor{

    public VideoToAudio(Context context, ExecuteBinaryResponseHandler processCallback) {
        super(context, processCallback);
    }

    /**
     * Constant-bitrate variant: the template carries "-b:a BIT_RATE", and the bitrate gets a "k"
     * suffix, so a bitrate of 192 becomes "192k".
     */
    private String[] generateCBREncodingCommand(ProcessingInfo processingInfo){
        String outputFilePath = processingInfo.getOutputFilePath();
        // extension after the last dot of the output path
        String format = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        String command = getCommand(format, false, true);

        // The split happens before the placeholders are filled, so it cannot break a path that
        // contains spaces into extra arguments.
        String[] commandsArray = command.split(" ");

        replaceSubstring(commandsArray, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(commandsArray, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        replaceSubstring(commandsArray, "BIT_RATE", processingInfo.getBitrate() + "k");
        visualizeCommandInLog("CBR_ENCODING_COMMAND__", commandsArray);
        return commandsArray;

    }

    /**
     * Variable-bitrate variant: the template carries "-q:a QUALITY", and the quality value is
     * inserted exactly as ProcessingInfo returns it.
     */
    private String[] generateVBREncodingCommand(ProcessingInfo processingInfo){
        String outputFilePath = processingInfo.getOutputFilePath();
        String format = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        String command = getCommand(format, true, false);

        String[] commandsArray = command.split(" ");

        replaceSubstring(commandsArray, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(commandsArray, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        replaceSubstring(commandsArray, "QUALITY", processingInfo.getQuality());
        visualizeCommandInLog("VBR_ENCODING_COMMAND__", commandsArray);
        return commandsArray;

    }
    /**
     * Plain extraction with no rate option, so the encoder's own default rate applies.
     */
    private String[] generateVideoToAudioConversionCommand(ProcessingInfo processingInfo){
        String outputFilePath = processingInfo.getOutputFilePath();
        String format = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        String command = getCommand(format, false, false);

        String[] commandsArray = command.split(" ");

        replaceSubstring(commandsArray, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(commandsArray, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("VIDEO_CONVERSION_COMMAND__", commandsArray);
        return commandsArray;

    }

    /**
     * Builds the template as common part, then encoder part, then optional rate part, then output.
     * CBR is checked first, so if both flags are true only the bitrate option is added. Example:
     * "mp3" with CBR gives "-y -hide_banner -i INPUT_FILE_PATH -vn -acodec libmp3lame -b:a
     * BIT_RATE OUTPUT_FILE_PATH". The -y flag overwrites an existing output file.
     */
    private String getCommand(String format, boolean enableVBREncoding, boolean enableCBREncoding) {
        String commonPart = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
        String encoderPart;
        switch (getAudioFormat(format)) {
            case MP3:
                encoderPart = "-acodec libmp3lame ";
                break;
            case M4A:
            case AAC:
                encoderPart = "-c:a aac ";
                break;
            case WAV:
                // No codec option for WAV, so ffmpeg picks the default encoder for the container.
                encoderPart = "";
                break;
            case OGG:
                encoderPart = "-acodec libvorbis ";
                break;
            case FLAC:
                encoderPart = "-acodec flac ";
                break;
            case AC3:
                encoderPart = "-acodec ac3 ";
                break;
            default:
                // Any other format gets no codec option, only a 48000 Hz sample rate.
                encoderPart = "-ar 48000 ";
                break;
        }

        String actualCommand = commonPart + encoderPart;

        if(enableCBREncoding){
            actualCommand += "-b:a BIT_RATE ";
        }
        else if(enableVBREncoding){
            actualCommand += "-q:a QUALITY ";
        }
        // Every earlier part ends in a space, so this last token stays separate when the template
        // is split.
        actualCommand += "OUTPUT_FILE_PATH";
        return actualCommand;
    }


    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo){
        String[] command;
        switch (processingInfo.getEncodingType()){

            case SIMPLE:
                command = generateVideoToAudioConversionCommand(processingInfo);
                break;
            case VBR:
                command = generateVBREncodingCommand(processingInfo);
                break;
            case CBR:
                command = generateCBREncodingCommand(processingInfo);
                break;
            default:
                // An unrecognised encoding type gives an empty argument array.
                command = new String[]{};
                break;
        }
        return command;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        String[] command = generateProcessingCommand(processingInfo);
        // Write permission is requested before the input check and before execution.
        getWritePermission(context);
        if(isValidFile(processingInfo.getInputFilePath())) executeCommand(command);
    }
}
