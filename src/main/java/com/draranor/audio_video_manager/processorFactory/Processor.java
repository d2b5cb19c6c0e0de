package com.draranor.audio_video_manager.processorFactory;

import com.draranor.audio_video_manager.model.ProcessingInfo;

/**
 * A job that ffmpeg runs: builds its command from the ProcessingInfo and executes it.
 */
public interface Processor {
    void process(ProcessingInfo processingInfo);

    String[] generateProcessingCommand(ProcessingInfo processingInfo);

    void cancelConversion();
}
