/*
 * Contract for persisting the batch list as JSON, where success or failure comes back through
 * JSONFetchListener and JSONWriteListener callbacks rather than return values or thrown
 * exceptions.
 */
package com.draranor.audio_video_manager.batch_processing.usecase;

import android.content.Context;

public interface BatchListUseCaseInterface {
    interface JSONFetchListener{
        void onJsonFetchedSuccess(String json);
        void onJsonFetchFailed();
    }

    interface JSONWriteListener{
        void onJsonWriteSuccess();
        void onJsonWriteFailed();
    }

    void deleteJsonFile();
    boolean isFilePresent();
    void writeJsonAndNotify(Context context, String json, BatchListUseCaseInterface.JSONWriteListener writeListener);

}
