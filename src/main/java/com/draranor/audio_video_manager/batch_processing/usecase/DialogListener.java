/*
 * Single-method callback for a dialog's positive button press.
 */
package com.draranor.audio_video_manager.batch_processing.usecase;

public interface DialogListener {
    void onPosBtnClicked();
}
