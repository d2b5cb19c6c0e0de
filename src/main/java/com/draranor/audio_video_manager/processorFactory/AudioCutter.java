/*
 * Builds and runs an ffmpeg command that keeps the span from the start time to the end time of the
 * input, with the video stream dropped, and writes it to the output path. The command starts as a
 * template that is split into arguments, and its placeholder tokens are then replaced. The
 * inherited SharedMethods helpers choose the codec, log the command, check the input and execute
 * it.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager.model.ProcessingInfo;

/**
 * Cuts an audio file: keeps the part between the start and the end time (both in ms).
 */
public class AudioCutter extends SharedMethods implements Processor {

    public AudioCutter(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        super(context, executeBinaryResponseHandler);
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String outputFilePath = processingInfo.getOutputFilePath();
        // This is the text after the last dot of the output path, so "clip.final.m4a" gives "m4a".
        // getaCodec's text must end in a space, or it fuses with the OUTPUT_FILE_PATH token and
        // that placeholder is never replaced.
        String extension = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1);
        String command = "-y -hide_banner -ss START_TIME -i INPUT_FILE_PATH -t END_TIME -vn "
                + getaCodec(extension) + "OUTPUT_FILE_PATH";
        // The template is split on spaces before any path is put in, so a path that contains
        // spaces still stays one argument.
        String[] commands = command.split(" ");
        replaceSubstring(commands, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(commands, "OUTPUT_FILE_PATH", outputFilePath);
        // Both times are millisecond counts held as strings; a value that is not a number throws
        // NumberFormatException here.
        long start = Long.parseLong(processingInfo.getStartTime());
        long end = Long.parseLong(processingInfo.getEndTime());
        replaceSubstring(commands, "START_TIME", Utils.getTimeFormatStringFromMilliseconds(start));
        // -t takes a length, not an end point: a start of 5000 and an end of 20000 give 15000 ms
        // of output.
        replaceSubstring(commands, "END_TIME", Utils.getTimeFormatStringFromMilliseconds(end - start));
        visualizeCommandInLog("AUDIO_CUTTER_COMMAND__", commands);
        return commands;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        getWritePermission(context);
        // When the input fails isValidFile, process returns without running anything.
        if (isValidFile(processingInfo.getInputFilePath()))
            executeCommand(generateProcessingCommand(processingInfo));
    }
}
