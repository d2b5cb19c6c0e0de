/*
 * Builds a MediaFile for a video. It either reads one row of a MediaStore video cursor, takes
 * explicit values, or rebuilds the object from a Parcel. From the cursor it copies the title, file
 * path, size, duration and a content URI built from the row id, then sets the file type to 2.
 */
package com.draranor.audio_video_manager.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class VideoFile extends MediaFile {

    public VideoFile(Cursor cursor) {

        super(cursor);
        String title = "";
        String path = "";
        String sizeStr = "";
        Uri uri = null;
        long duration = 0;
        // With a null cursor, nothing is read and only the file type below is set.
        if (cursor != null) {

            title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));

            path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

            // Unlike the other columns, a missing size column throws IllegalArgumentException
            // here.
            sizeStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

            // The row id is read as an int, widened to long and appended to the external video
            // content URI, giving a per-row content Uri.
            long id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    id);

            // The duration is read as an int and stored as milliseconds through
            // setDurationInMillis.
            duration = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.Video.Media.DURATION));

            setTitle(title);
            setSize(sizeStr);
            setFilePath(path);
            setFileUri(uri);
            setDurationInMillis(duration);
        }
        // Runs whether or not the cursor was null, so every cursor-built VideoFile has file type
        // 2.
        setFileType(2);
    }


    public VideoFile(String title, String path, String size, Uri uri, int fileType) {
        super(title, path, size, uri, fileType);
    }

    protected VideoFile(Parcel in) {
        super(in);
    }

    /**
     * The Parcelable creator: it rebuilds each VideoFile through the protected Parcel constructor
     * and allocates typed arrays for batches.
     */
    public static final Parcelable.Creator<VideoFile> CREATOR = new Parcelable.Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
