/*
 * Holds one bug report as plain strings: device model, file size, executed commands, error text,
 * time stamp and Android version. The three constructors fill progressively more fields and leave
 * the rest null. Each short getter and setter name maps to one field, as its body shows.
 * IssueTracker builds the report with the six-argument constructor and writes the whole object to
 * the realtime database.
 */
package com.draranor.audio_video_manager.bugHandling;

public class BugReport {
    private String deviceModel;
    /**
     * Kept as a string; IssueTracker fills it with String.valueOf of a byte count.
     */
    private String fileSize;
    private String executedCommand;
    private String errorMessage;
    private String timeStamp;
    /**
     * Only the six-argument constructor or setaV sets this; the other constructors leave it null.
     */
    private String androidVersion;

    public BugReport(String deviceModel, String fileSize, String executedCommand, String errorMessage) {
        this.deviceModel = deviceModel;
        this.fileSize = fileSize;
        this.executedCommand = executedCommand;
        this.errorMessage = errorMessage;
    }

    public BugReport(String deviceModel, String fileSize, String executedCommand, String errorMessage, String timeStamp) {
        this.deviceModel = deviceModel;
        this.fileSize = fileSize;
        this.executedCommand = executedCommand;
        this.errorMessage = errorMessage;
        this.timeStamp = timeStamp;
    }

    public BugReport(String deviceModel, String fileSize, String executedCommand, String errorMessage, String timeStamp, String androidVersion) {
        this.deviceModel = deviceModel;
        this.fileSize = fileSize;
        this.executedCommand = executedCommand;
        this.errorMessage = errorMessage;
        this.timeStamp = timeStamp;
        this.androidVersion = androidVersion;
    }

    /**
     * Returns androidVersion; this and each short-named method below reads or writes exactly the
     * field named in its body.
     */
    public String getaV() {
        return androidVersion;
    }

    public String getdM() {
        return deviceModel;
    }

    public String geteC() {
        return executedCommand;
    }

    public String geteM() {
        return errorMessage;
    }

    public String getfS() {
        return fileSize;
    }

    public String gettS() {
        return timeStamp;
    }

    public void setaV(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setdM(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void seteC(String executedCommand) {
        this.executedCommand = executedCommand;
    }

    public void seteM(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setfS(String fileSize) {
        this.fileSize = fileSize;
    }

    public void settS(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
