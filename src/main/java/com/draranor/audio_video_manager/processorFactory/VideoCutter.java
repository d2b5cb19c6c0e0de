/*
 * Cuts, trims or copies a video with ffmpeg according to the processing state in ProcessingInfo.
 * process parses the start, end and cut length as milliseconds and decides whether stream copying
 * is allowed. It then rewrites the time and output fields of ProcessingInfo into the values each
 * command needs and builds the array through generateProcessingCommand. That method picks the
 * stream-copy template in fast mode and the re-encoding template otherwise. ProcessingInfo is
 * shared mutable state: the command builders read the fields process has just set, and
 * getReEncodingCommand also changes the preset.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.utilities.VideoConversionHelper;

import java.util.Locale;

public class VideoCutter extends SharedMethods implements Processor {

    public VideoCutter(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        super(context, executeBinaryResponseHandler);
    }

    /**
     * Copies both streams without re-encoding. END_TIME fills -t, which takes a length rather than
     * an end point, so process stores a length in the end-time field before this runs.
     */
    private String[] getFastProcessingCommand(ProcessingInfo processingInfo) {
        String command = "-y -hide_banner -i INPUT_FILE_PATH "
                + "-ss START_TIME -t END_TIME "
                + "-c:v copy -c:a copy"
                + " OUTPUT_FILE_PATH";
        String[] commands = command.split(" ");
        replaceSubstring(commands, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(commands, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        replaceSubstring(commands, "START_TIME", processingInfo.getStartTime());
        replaceSubstring(commands, "END_TIME", processingInfo.getEndTime());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", commands);
        return commands;
    }
    /**
     * Threshold in milliseconds (10 seconds). A kept part this short or shorter makes process give
     * up stream copying.
     */
    private long getMinFastCutDuration() {
            return (long) 10000;
    }

    /**
     * Re-encodes the range using codec options from VideoConversionHelper, which always gets a
     * rotation of 90. A preset of turbo or ultrafast puts -ss before -i so ffmpeg seeks in the
     * input, while any other preset places it after -i. Any non-null preset is then rewritten to
     * ultrafast on processingInfo, so the helper and later commands see ultrafast. For turbo the
     * template reads -y -hide_banner -ss START_TIME -i INPUT_FILE_PATH -t END_TIME codecs
     * OUTPUT_FILE_PATH before substitution.
     */
    private String[] getReEncodingCommand(ProcessingInfo processingInfo) {
        String command;
        String inputFilePath = processingInfo.getInputFilePath();
        String outputFilePath = processingInfo.getOutputFilePath();
        String inputExtension = inputFilePath.substring(inputFilePath.lastIndexOf('.') + 1, inputFilePath.length());
        String outputExtension = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        String dataMsg = processingInfo.getFileInfoMsg();
        boolean overwrite, ovTurbo = false;
        FileFormat inputFormat = getVideoFormat(inputExtension);
        FileFormat outputFormat = getVideoFormat(outputExtension);
        int vRotation = 90;
        String aBitrate_orig = processingInfo.getOriginalAudioBitrate();
        String aBitrate_req = processingInfo.getBitrate();

        if (processingInfo.getConversionPreset() != null) {
            if (processingInfo.getConversionPreset().equalsIgnoreCase("turbo") ||
                    processingInfo.getConversionPreset().equalsIgnoreCase("ultrafast")) {
                ovTurbo = true;
            }
            processingInfo.setConversionPreset("ultrafast");
        }
        overwrite = ovTurbo;

        command = VideoConversionHelper.getCodecs(inputFormat, outputFormat, dataMsg, vRotation,
                processingInfo.getConversionPreset(), aBitrate_orig, aBitrate_req, null, null);

        command = String.format(Locale.US,
                "-y -hide_banner%s-i INPUT_FILE_PATH%s-t END_TIME %s OUTPUT_FILE_PATH",
                overwrite ? " -ss START_TIME " : " ",
                overwrite ? " " : " -ss START_TIME ",
                command.trim());

        String[] res = command.split(" ");
        replaceSubstring(res, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(res, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        replaceSubstring(res, "START_TIME", processingInfo.getStartTime());
        replaceSubstring(res, "END_TIME", processingInfo.getEndTime());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", res);
        return res;
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    /**
     * Copies the streams of the whole file into the output container with no time range. process
     * uses it for states other than cutting and trimming.
     */
    public String[] generateCopyCommand(ProcessingInfo processingInfo) {
        String command = "-y -hide_banner -i INPUT_FILE_PATH "
                + "-c:v copy -c:a copy"
                + " OUTPUT_FILE_PATH";
        String commands[] = command.split(" ");
        replaceSubstring(commands, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        replaceSubstring(commands, "OUTPUT_FILE_PATH", processingInfo.getOutputFilePath());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", commands);
        return commands;
    }

    /**
     * process may clear the fast flag just before calling this, which forces the re-encoding path.
     */
    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo){
        String command[];
        if (processingInfo.isFastMode())
            command = getFastProcessingCommand(processingInfo);
        else
            command = getReEncodingCommand(processingInfo);
        return command;
    }

    /**
     * Expects the start time, end time and cut duration to hold millisecond counts as decimal
     * strings. A non-numeric value throws NumberFormatException out of this method.
     */
    @Override
    public void process(ProcessingInfo processingInfo) {
        String[] command = new String[0];
        getWritePermission(context);
        if (isValidFile(processingInfo.getInputFilePath())) {
            final long START_TIME = Long.parseLong(processingInfo.getStartTime());
            final long END_TIME = Long.parseLong(processingInfo.getEndTime());
            final long DURATION = Long.parseLong(processingInfo.getCutDuration());
            String startTime = Utils.getTimeFormatStringFromMilliseconds(START_TIME);
            String endTime = Utils.getTimeFormatStringFromMilliseconds(END_TIME);
            String durationTime = Utils.getTimeFormatStringFromMilliseconds(DURATION);

            // Cutting keeps one part: -ss gets the formatted start and -t the cut length. A cut of
            // 10 s or less is re-encoded with the turbo preset; for example, start 5000 and
            // duration 8000 re-encode 8 s beginning at 5 s.
            if (processingInfo.getProcessingState() == ProcessingState.State.CUTTING_FILE) {
                if (DURATION <= getMinFastCutDuration()){
                    processingInfo.setFastMode(false);
                    processingInfo.setConversionPreset("turbo");
                }

                processingInfo.setStartTime(startTime);
                processingInfo.setEndTime(durationTime);
                command = generateProcessingCommand(processingInfo);
                executeCommand(command);
            } else if (processingInfo.getProcessingState() == ProcessingState.State.TRIMMING_FILE) {
                // Trimming keeps what lies outside the range, and if either kept piece is 10 s or
                // shorter, both are re-encoded. For a 60000 ms video with start 4000 and end
                // 50000, the first piece lasts only 4 s, so both are re-encoded.
                if (START_TIME <= getMinFastCutDuration() || processingInfo.getDuration() - END_TIME <= getMinFastCutDuration()){
                    processingInfo.setFastMode(false);
                    processingInfo.setConversionPreset("turbo");
                }

                String outputFilePath = processingInfo.getOutputFilePath();
                // The output path must contain a dot. The two pieces are written beside it with 1
                // and 2 before the extension, so clip.mp4 gives clip1.mp4 and clip2.mp4.
                String path = outputFilePath.substring(0, outputFilePath.lastIndexOf('.'));
                String extension = outputFilePath.substring(outputFilePath.lastIndexOf('.'), outputFilePath.length());
                processingInfo.setStartTime(Utils.getTimeFormatStringFromMilliseconds(0));
                // First piece: from 0 for a length equal to the start time.
                processingInfo.setEndTime(startTime);
                processingInfo.setOutputFilePath(path + 1 + extension);
                command = generateProcessingCommand(processingInfo);
                executeCommand(command);

                // Second piece: starts at the end time, with -t set to the full video length,
                // which only bounds the read, so the piece runs to the end of the file. The first
                // array was already built, so changing the fields here does not alter it.
                processingInfo.setStartTime(endTime);
                processingInfo.setEndTime(Utils.getTimeFormatStringFromMilliseconds(processingInfo.getDuration()));
                processingInfo.setOutputFilePath(path + 2 + extension);
                command = generateProcessingCommand(processingInfo);
                executeCommand(command);
            } else {
                command = generateCopyCommand(processingInfo);
                executeCommand(command);
            }
        }
    }
}
