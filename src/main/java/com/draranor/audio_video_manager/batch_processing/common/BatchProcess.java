/*
 * Holds one batch job: its input media files, its processing configuration, its processor type and
 * a mutable status made of a code and a display text. Jobs are made through the Builder, which
 * starts each one as IN_QUEUE with the "in queue" string, and their status changes later through
 * the three update methods.
 */
package com.draranor.audio_video_manager.batch_processing.common;

import android.content.Context;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import java.util.ArrayList;
import java.util.List;

public class BatchProcess {
    public enum StatusCode {
        SUCCESSFUL, FAILED, RUNNING, IN_QUEUE
    }

    /**
     * Stays null when the builder was given no media.
     */
    private List<MediaFile> selectedMediaFiles;
    private ProcessingInfo processingInfo;
    private ProcessorsFactory.ProcessorType processorType;
    private String statusDetails;
    private StatusCode statusCode;


    public ProcessingInfo getProcessingInfo() {
        return processingInfo;
    }

    public ProcessorsFactory.ProcessorType getProcessorType() {
        return processorType;
    }

    public List<MediaFile> getSelectedMediaFiles() {
        return selectedMediaFiles;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getStatusDetails() {
        return statusDetails;
    }

    public static class Builder {
        private List<MediaFile> selectedMediaFiles;
        ProcessingInfo processingInfo;
        ProcessorsFactory.ProcessorType processorType;

        public Builder() {
            // Every field starts null, so a job built without setters has no media and no
            // configuration.
            resetData();
        }

        private void resetData() {
            selectedMediaFiles = null;
            processingInfo = null;
            processorType = null;
        }

        /**
         * The list is created on the first add, and the same file can be added more than once.
         */
        public Builder addMedia(MediaFile mediaFile) {
            if (selectedMediaFiles == null) {
                selectedMediaFiles = new ArrayList<>();
            }
            selectedMediaFiles.add(mediaFile);
            return this;
        }

        public Builder setConfiguration(ProcessingInfo processingInfo) {
            this.processingInfo = processingInfo;
            return this;
        }

        public Builder setProcessType(ProcessorsFactory.ProcessorType processorType) {
            this.processorType = processorType;
            return this;
        }

        /**
         * The context is needed only to read the in_queue string. It throws when no processor type
         * was set, while media and configuration may still be null.
         */
        public BatchProcess build(Context context) throws Exception {
            BatchProcess batchProcess = new BatchProcess();
            batchProcess.selectedMediaFiles = this.selectedMediaFiles;
            batchProcess.processingInfo = this.processingInfo;
            batchProcess.processorType = this.processorType;
            batchProcess.statusCode = StatusCode.IN_QUEUE;
            batchProcess.statusDetails = context.getString(R.string.in_queue);

            // The check runs after the fields are copied, so on failure the half-filled object is
            // simply dropped.
            if (this.processorType == null) {
                throw new Exception("Null processor type");
            }

            return batchProcess;
        }
    }

    /**
     * Sets the code and the text together so the card never shows a new colour with an old
     * message.
     */
    public void updateStatus(StatusCode statusCode, String statusDetails) {
        this.statusCode = statusCode;
        this.statusDetails = statusDetails;
    }

    public void updateStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public void updateStatusDetails(String statusDetails) {
        this.statusDetails = statusDetails;
    }
}
