/*
 * Callback for the outcome of a feedback write to the database.
 */
package com.draranor.audio_video_manager.feedback;

public interface FirebaseUpdateListener {
    void updateSuccess();

    void updateFailed(String message);
}
