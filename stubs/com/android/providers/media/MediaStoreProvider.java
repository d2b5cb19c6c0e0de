/*
 * Stand-in for the device's media store, which Robolectric does not have: a ContentProvider under
 * MediaStore's authority, backed by SQLite. It answers the files, audio and video tables with the
 * columns the app reads, takes inserts and deletes, filters the REGEXP conditions of a selection
 * (which SQLite lacks) in Java, and reads each file's duration with ffprobe, as the device scans
 * it. The host (the start launcher, a test) registers it and may fill it from a folder of media.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private static final Pattern REGEXP = Pattern.compile("(\\w+)\\s+REGEXP\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);
    private static final List<String> AUDIO = List.of("mp3", "wav", "aac", "m4a", "ogg", "flac", "ac3", "amr", "wma", "opus");
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
                        + "_display_name TEXT, title TEXT, _size INTEGER, duration INTEGER, date_added INTEGER, "
                        + "date_modified INTEGER, mime_type TEXT, media_type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Adds every audio and video file below the folder.
     */
    public static void scan(Context context, File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scan(context, file);
            } else if (mediaType(file.getName()) != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            }
        }
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    private static int mediaType(String name) {
        if (name.lastIndexOf('.') < 0) return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (AUDIO.contains(extension(name))) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        return List.of("mp4", "mkv", "avi", "mov", "flv", "3gp", "webm", "wmv", "mpeg", "mpg", "vob", "mts", "m2ts",
                "ts", "m4v", "f4v", "dav", "dat", "mod").contains(extension(name))
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    /**
     * The duration in ms that ffprobe reads, 0 when it cannot.
     */
    private static long probeDuration(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", path).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            process.waitFor();
            return Math.round(Double.parseDouble(out) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The media type a uri's table stands for, or -1 for the files table.
     */
    private static int tableType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.contains("audio")) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        if (segments.contains("video")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        return -1;
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : null;
    }

    /**
     * The selection limited to the uri's table and row.
     */
    private static String where(Uri uri, String selection) {
        List<String> parts = new ArrayList<>();
        if (selection != null && !selection.trim().isEmpty()) parts.add("(" + selection + ")");
        if (tableType(uri) != -1) parts.add("media_type = " + tableType(uri));
        if (idOf(uri) != null) parts.add("_id = " + idOf(uri));
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String[]> regexps = new ArrayList<>();
        if (selection != null) {
            Matcher m = REGEXP.matcher(selection);
            StringBuffer plain = new StringBuffer();
            while (m.find()) {
                regexps.add(new String[]{m.group(1), m.group(2).replace("''", "'")});
                m.appendReplacement(plain, "1");
            }
            m.appendTail(plain);
            selection = plain.toString();
        }
        Cursor rows = helper.getReadableDatabase().query("files", null, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        String[] columns = projection != null ? projection : rows.getColumnNames();
        MatrixCursor result = new MatrixCursor(columns);
        while (rows.moveToNext()) {
            boolean matches = true;
            for (String[] regexp : regexps) {
                String value = rows.getString(rows.getColumnIndexOrThrow(regexp[0]));
                matches &= value != null && Pattern.compile(regexp[1]).matcher(value).find();
            }
            if (!matches) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = rows.getColumnIndexOrThrow(columns[i]);
                row[i] = rows.getType(index) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(index) : rows.getString(index);
            }
            result.addRow(row);
        }
        rows.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        File file = new File(path);
        ContentValues row = new ContentValues(values);
        String name = file.getName();
        if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        if (!row.containsKey(MediaStore.MediaColumns.TITLE)) row.put(MediaStore.MediaColumns.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        if (!row.containsKey(MediaStore.MediaColumns.SIZE)) row.put(MediaStore.MediaColumns.SIZE, file.length());
        if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, tableType(uri) != -1 ? tableType(uri) : mediaType(name));
        if (!row.containsKey(MediaStore.MediaColumns.MIME_TYPE)) {
            row.put(MediaStore.MediaColumns.MIME_TYPE, (mediaType(name) == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                    ? "audio/" : "video/") + extension(name));
        }
        row.put(MediaStore.MediaColumns.DURATION, probeDuration(path));
        long id = helper.getWritableDatabase().insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives a null type in this stub, whereas the platform's media provider reports
        // a MIME type for its media uris.
        return null;
    }
}
