/*
 * Abstract base for media items, holding a path, title, size text, content URI, duration and
 * numeric file type, and carrying them through Parcels. The getters turn raw values into display
 * text through Utilities and fall back to "<unknown>" or the title when conversion throws. The
 * cursor constructor sets nothing, so subclasses fill the fields through the setters.
 */
package com.draranor.audio_video_manager.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.draranor.audio_video_manager.utilities.Utilities;

public abstract class MediaFile implements Parcelable {
    private String filePath;
    private String title;
    private String size;
    private Uri fileUri;
    private long durationInMillis;
    private int fileType;

    public MediaFile(Cursor cursor) {
    }

    public MediaFile(String filePath, String title, String size, Uri fileUri, int durationInMillis) {
        this.filePath = filePath;
        this.title = title;
        this.size = size;
        this.fileUri = fileUri;
        this.durationInMillis = durationInMillis;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: title, size, path, URI,
     * type, duration. Changing only one side breaks objects that are read back from a Parcel.
     */
    protected MediaFile(Parcel in) {
        title = in.readString();
        size = in.readString();
        filePath = in.readString();
        fileUri = in.readParcelable(Uri.class.getClassLoader());
        fileType = in.readInt();
        durationInMillis = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDuration() {
        try {
            return Utilities.getDurationBreakdown(durationInMillis);
        } catch (Exception e) {
            return "<unknown>";
        }
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public String getFileName() {
        try {
            // For "/music/song.mp3" the name starts at index 7 and ends before the dot at index
            // 11, giving "song". With no '/' the start is 0, and with no '.' the end is the path
            // length. Any exception, such as from a null path or a dot that comes before the last
            // '/', falls back to the title.
            Integer firstIdx = filePath.lastIndexOf('/') + 1;
            Integer lastIdx = filePath.lastIndexOf('.');
            firstIdx = firstIdx <= 0 ? 0 : firstIdx;
            lastIdx = lastIdx <= 0 ? filePath.length() : lastIdx;
            return filePath.substring(firstIdx, lastIdx);
        } catch (Exception e) {
            return getTitle();
        }
    }

    public String getFileNameWithExtension() {
        try {
            // Returns everything after the last '/', such as "song.mp3"; a path with no '/' is
            // returned whole.
            Integer firstIdx = filePath.lastIndexOf('/') + 1;
            firstIdx = firstIdx <= 0 ? 0 : firstIdx;
            return filePath.substring(firstIdx);
        } catch (Exception e) {
            return getTitle();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileType() {
        return fileType;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public String getSize() {
        try {
            // The size field holds a byte count as text, so a null or non-numeric value gives
            // "<unknown>".
            return Utilities.getFileSize(Long.parseLong(size));
        } catch (Exception e) {
            return "<unknown>";
        }
    }

    public String getTitle() {
        return title;
    }

    public void setDurationInMillis(long durationInMillis) {
        this.durationInMillis = durationInMillis;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(size);
        dest.writeString(filePath);
        dest.writeParcelable(fileUri, flags);
        dest.writeInt(fileType);
        dest.writeLong(durationInMillis);
    }
}
