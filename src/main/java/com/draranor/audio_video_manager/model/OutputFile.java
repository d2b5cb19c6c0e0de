/*
 * Display model for a file read from the MediaStore Files table, holding title, size text, content
 * URI, duration and media type. The cursor constructor fills every field from one row, and the
 * getters format size and duration through Utilities, falling back to "<unknown>". Unlike
 * MediaFile it is not Parcelable, and it stores duration as an int.
 */
package com.draranor.audio_video_manager.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.draranor.audio_video_manager.utilities.Utilities;

public class OutputFile {
    private String title;
    private String size;
    private Uri fileUri;
    private int durationInMillis;
    private int type;

    public OutputFile(String title, String size, Uri fileUri, int durationInMillis) {
        this.title = title;
        this.size = size;
        this.fileUri = fileUri;
        this.durationInMillis = durationInMillis;
    }

    /**
     * With a null cursor every field keeps its default: null strings and URI, and zero for
     * duration and type.
     */
    public OutputFile(Cursor cursor) {
        if (cursor != null) {
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
            String size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            // The URI is the external Files collection URI with the row ID appended, so it can
            // point to a row of any media type.
            Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
            // The duration column is looked up by the literal name "duration", not by a MediaStore
            // constant.
            int durationInMillis = cursor.getInt(cursor.getColumnIndex("duration"));
            // The MediaStore media type code, such as MEDIA_TYPE_AUDIO or MEDIA_TYPE_VIDEO, is
            // stored unchanged.
            int type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
            this.title = title;
            this.size = size;
            this.fileUri = uri;
            this.durationInMillis = durationInMillis;
            this.type = type;
        }
    }


    public String getDuration() {
        try {
            return Utilities.getDurationBreakdown(durationInMillis);
        } catch (Exception e) {
            return "<unknown>";
        }
    }

    public int getDurationInMillis() {
        return durationInMillis;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public String getSize() {
        // Size is byte-count text, so a null or non-numeric value gives "<unknown>".
        try {
            return Utilities.getFileSize(Long.parseLong(size));
        } catch (Exception e) {
            return "<unknown>";
        }
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setDurationInMillis(int durationInMillis) {
        this.durationInMillis = durationInMillis;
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

    public void setType(int type) {
        this.type = type;
    }
}
