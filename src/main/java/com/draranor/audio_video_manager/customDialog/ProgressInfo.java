/*
 * Holds one progress update for the dialog: a progress percentage, title, message, playback time,
 * output size, compression result and success flag. Each constructor fills a different subset, and
 * the fields it leaves out stay null, 0 or false. currentTime and outputFileSize have no setters,
 * so they come only from the time-size-progress constructor.
 */
package com.draranor.audio_video_manager.customDialog;

public class ProgressInfo {

    private int progress;
    private String title;
    private String message;
    private String currentTime;
    private String outputFileSize;
    private String compressionResult;
    private boolean isSuccessful;

    public ProgressInfo(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public ProgressInfo(int progress, String title, String message) {
        this.progress = progress;
        this.title = title;
        this.message = message;
    }

    /**
     * Sets only the compression result; the title and message stay null.
     */
    public ProgressInfo(String compressionResult) {
        this.compressionResult = compressionResult;
    }

    /**
     * This differs from the title-message constructor only by its boolean second parameter.
     */
    public ProgressInfo(String message, boolean isSuccessful) {
        this.message = message;
        this.isSuccessful = isSuccessful;
    }

    /**
     * The argument order differs from the other progress constructor: the strings come first and
     * the progress comes last.
     */
    public ProgressInfo(String currentTime, String outputFileSize, int progress) {
        this.currentTime = currentTime;
        this.outputFileSize = outputFileSize;
        this.progress = progress;
    }

    public void setCompressionResult(String compressionResult) {
        this.compressionResult = compressionResult;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSuccessful(boolean successful) {
        isSuccessful = successful;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompressionResult() {
        return compressionResult;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public String getMessage() {
        return message;
    }

    public String getOutputFileSize() {
        return outputFileSize;
    }

    public int getProgress() {
        return progress;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }
}
