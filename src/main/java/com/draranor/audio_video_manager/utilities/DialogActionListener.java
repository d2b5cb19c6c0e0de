/*
 * Callbacks for a dialog's positive and negative buttons.
 */
package com.draranor.audio_video_manager.utilities;

public interface DialogActionListener {
    void onPosBtnClicked();

    void onNegBtnClicked();
}
