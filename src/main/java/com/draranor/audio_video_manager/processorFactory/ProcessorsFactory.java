/*
 * Maps each ProcessorType to a new processor built with the factory's context and response
 * handler. Some pairs of types share one class, and TEMP has no case, so it yields null and
 * callers must check for that.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;

/**
 * Builds the processor for a job type; each one reports to the handler given here.
 */
public class ProcessorsFactory {
    private final Context context;
    private final ExecuteBinaryResponseHandler responseHandler;

    public ProcessorsFactory(Context context, ExecuteBinaryResponseHandler responseHandler) {
        this.context = context;
        this.responseHandler = responseHandler;
    }

    public Processor getProcessor(ProcessorType processorType) {
        // Each call builds a new instance, so nothing is shared between jobs by this factory.
        switch (processorType) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
                return new AudioCutter(context, responseHandler);
            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                return new VideoToAudio(context, responseHandler);
            case AUDIO_MERGER:
            case FILE_MERGER:
                return new FileMerger(context, responseHandler);
            case VIDEO_CONVERTER:
                return new VideoConverter(context, responseHandler);
            case VIDEO_CUTTER:
                return new VideoCutter(context, responseHandler);
            case MULTI_THREADED_PROCESSOR:
                // MProcessor casts the context to its listener, so for this type the context must
                // implement MProcessListener.
                return new MProcessor(context, responseHandler);
        }
        return null;
    }

    /**
     * The tools and working folders; the lower-cased name is a tool's default output name.
     */
    public enum ProcessorType {
        AUDIO_CUTTER, AUDIO_TRIMMER, AUDIO_CONVERTER, AUDIO_MERGER, VIDEO_CONVERTER, VIDEO_CUTTER,
        VIDEO_TO_AUDIO, FILE_MERGER, MULTI_THREADED_PROCESSOR, TEMP
    }
}
