/*
 * Plain data holder for one feedback entry, written to the database as-is; the constructor with
 * arguments stamps it with Utilities.getTimeStamp().
 */
package com.draranor.audio_video_manager.feedback;

import androidx.annotation.Keep;

import com.draranor.audio_video_manager.utilities.Utilities;

/**
 * Keep stops code shrinking from renaming or removing the class, whose getters decide the stored
 * field names; the empty constructor lets entries be read back.
 */
@Keep
public class Feedback {
    private String email;
    private String message;
    private String timeStamp;

    public Feedback() {
    }

    public Feedback(String email, String message) {
        this.email = email;
        this.message = message;
        timeStamp = Utilities.getTimeStamp();
    }

    public String getE() {
        return email;
    }

    public String getM() {
        return message;
    }

    public String getT() {
        return timeStamp;
    }

    public void setE(String email) {
        this.email = email;
    }

    public void setM(String message) {
        this.message = message;
    }

    public void setT(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
