/*
 * Splits one file into fixed-length pieces with ffmpeg's segment muxer, copying streams without
 * re-encoding. For VIDEO_CONVERTER every stream is kept and each piece's timestamps restart at
 * zero; for any other type only audio streams are kept and global metadata is dropped.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

public class FileSplitter extends SharedMethods implements Processor {

    public FileSplitter(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String command;
        String inputFilePath = processingInfo.getInputFilePath();
        String inputFormat = processingInfo.getInputFormat();
        String outputFilePath = processingInfo.getOutputFilePath();
        int splitTime = processingInfo.getSplitDuration();
        // The segment muxer replaces %03d with the piece number, so an output path "/out/" and a
        // format ".mp3" name the pieces "/out/splitted000.mp3", "/out/splitted001.mp3" and so on.
        String tempOutputFile = outputFilePath + "splitted%03d"+inputFormat;


        if(processingInfo.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            command = "-y -hide_banner -i INPUT_FILE_PATH -c copy -map 0 -segment_time " +
                    "SPLIT_TIME_IN_SECONDS -f segment -reset_timestamps 1 " +
                    "OUTPUT_FILE_PATH";
        } else {
            command = "-y -hide_banner -i INPUT_FILE_PATH -f segment -segment_time SPLIT_TIME_IN_SECONDS -map 0:a " +
                    "-c copy -map_metadata -1 OUTPUT_FILE_PATH";
        }
        String[] commands = command.split(" ");
        replaceSubstring(commands, "INPUT_FILE_PATH", inputFilePath);
        replaceSubstring(commands, "SPLIT_TIME_IN_SECONDS", ""+splitTime);
        replaceSubstring(commands, "OUTPUT_FILE_PATH", tempOutputFile);
        visualizeCommandInLog("SPLIT COMMAND: ", commands);

        return commands;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        String[] command = generateProcessingCommand(processingInfo);
        getWritePermission(this.context);
        if(isValidFile(processingInfo.getInputFilePath()))
            executeCommand(command);
    }
}
