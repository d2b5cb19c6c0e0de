/*
 * The states a job reports while it runs.
 */
package com.draranor.audio_video_manager.processorFactory;

public enum ProcessingStatus {
    IDEAL, PROCESSING, SUCCESSFUL, FAILED, ERROR
}
