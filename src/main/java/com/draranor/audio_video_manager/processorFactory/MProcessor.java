/*
 * Wraps one VideoToAudio converter with its own ffmpeg callbacks, which turn progress lines into a
 * percentage and pass state changes on to the listener. process stores the job's duration and
 * clears the cancel flag before it shows the dialog and starts the converter. cancelConversion
 * sets the flag, so the failure callback can tell a user cancel from an error.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager.model.ProcessingInfo;

/**
 * Runs an audio conversion or an audio extraction (VideoToAudio) and reports to the context, which
 * must be an MProcessListener, rather than to the response handler.
 */
public class MProcessor implements Processor {
    private final MProcessListener listener;
    private final VideoToAudio converter;
    private long duration;
    private boolean canceled;

    public MProcessor(Context context, ExecuteBinaryResponseHandler responseHandler) {
        // A context that does not implement MProcessListener throws ClassCastException here.
        listener = (MProcessListener) context;
        converter = new VideoToAudio(context, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                listener.updateMProcessingState(ProcessingStatus.PROCESSING);
            }

            @Override
            public void onProgress(String message) {
                // The first space-separated token is the elapsed time in ms, and an optional
                // second token is the size text; a first token that is not a number throws
                // NumberFormatException.
                String[] parts = message.split(" ");
                long millis = Long.parseLong(parts[0]);
                // The value is clamped to 0..100, and a duration of 0 gives 0 instead of dividing
                // by zero: with a duration of 200000 and the message "50000 1.2MB", the listener
                // gets 25% and "1.2MB".
                int percent = duration > 0 ? (int) Math.max(0, Math.min(100, millis * 100 / duration)) : 0;
                listener.updateMWorkProgress(percent, Utils.getTimeFormatStringFromMilliseconds(millis),
                        parts.length > 1 ? parts[1] : "");
            }

            @Override
            public void onSuccess(String message) {
                listener.updateMProcessingState(ProcessingStatus.SUCCESSFUL);
                listener.onMProcessFinished();
            }

            @Override
            public void onFailure(String message) {
                listener.updateMProcessingState(ProcessingStatus.FAILED);
                // After a user cancel the dialog is not dismissed here; only a real failure closes
                // it.
                if (!canceled) listener.dismissMProgressDialog();
                listener.onMProcessFailed(canceled, message);
            }
        });
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        // Both fields are set before the converter starts, because the callbacks read them.
        duration = processingInfo.getDuration();
        canceled = false;
        listener.showMProgressDialog();
        listener.showAdOnDialog();
        converter.process(processingInfo);
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        return converter.generateProcessingCommand(processingInfo);
    }

    @Override
    public void cancelConversion() {
        // The flag is set before the converter is canceled, so a failure reported after the cancel
        // reaches the listener as canceled.
        canceled = true;
        converter.cancelConversion();
    }

    /**
     * The boolean of onMProcessFailed tells whether the user canceled the job.
     */
    public interface MProcessListener {
        void onMProcessFinished();

        void onMProcessFailed(boolean canceled, String message);

        void updateMProcessingState(ProcessingStatus status);

        void updateMWorkProgress(int progress, String time, String size);

        void showMProgressDialog();

        void dismissMProgressDialog();

        void showAdOnDialog();
    }
}
