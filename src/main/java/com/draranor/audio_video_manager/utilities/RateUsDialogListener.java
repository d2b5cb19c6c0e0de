/*
 * Callbacks for the rate-us dialog's rate, feedback and later buttons.
 */
package com.draranor.audio_video_manager.utilities;

public interface RateUsDialogListener {
    void onRateUsBtnClicked();

    void onFeedbackBtnClicked();

    void onLaterBtnClicked();
}
