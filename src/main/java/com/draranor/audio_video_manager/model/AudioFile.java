/*
 * Represents an audio entry in the media model. The cursor constructor reads title, size, path, ID
 * and duration from a MediaStore audio row and builds a content URI from the ID. It also tags the
 * object with file type 1. The Parcel constructor and CREATOR restore the object through
 * MediaFile's parcel format.
 */
package com.draranor.audio_video_manager.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

public class AudioFile extends MediaFile {


    public AudioFile(String filePath, String title, String size, Uri fileUri, int durationInMillis) {
        super(filePath, title, size, fileUri, durationInMillis);
    }

    public AudioFile(Cursor cursor) {
        super(cursor);
        if (cursor != null) {
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
            String size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            // The URI is the external audio collection URI with the row ID appended, so an ID of
            // 42 ends in /42.
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            int durationInMillis = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            setTitle(title);
            setSize(size);
            setFilePath(path);
            setFileUri(uri);
            setDurationInMillis(durationInMillis);
        }
        // The type is set even when the cursor is null, in which case every other field keeps its
        // default.
        setFileType(1);

    }

    protected AudioFile(Parcel in) {
        super(in);
    }

    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        @Override
        public AudioFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        @Override
        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };

}
