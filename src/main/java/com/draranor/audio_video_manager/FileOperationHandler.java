/*
 * Resolves a content or file uri to a filesystem path, with the helpers in Utils doing the
 * provider queries. Document uris are dispatched on their authority: external storage ids go
 * through a path helper, downloads ids become a public downloads content uri with a display name
 * fallback, and media ids pick an audio, video or generic files table queried by id. Other content
 * uris are queried directly, file uris give their own path, and anything else yields null.
 */
package com.draranor.audio_video_manager;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a uri that a picker returned into a file path: documents of the external storage, the
 * downloads and the media providers, media store uris and file uris. Null when it cannot tell.
 */
public class FileOperationHandler {

    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // An unknown authority returns null at once; the plain content-scheme query below is
            // never tried for document uris.
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    return "/" + Utils.getSelectedFilePath(documentId);
                case "com.android.providers.downloads.documents":
                    String path = null;
                    // A non-numeric id makes parseLong throw; the catch leaves path null, so the
                    // display name lookup on the original uri is used instead.
                    try {
                        path = Utils.getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
                    } catch (Exception ignored) {
                    }
                    return path != null ? path : Utils.getDisplayNameColumn(context, uri, null, null);
                case "com.android.providers.media.documents":
                    // Media ids have the form type:number, so "video:42" selects the video table
                    // and queries _id=42, and any type other than audio or video uses the generic
                    // files table.
                    String[] split = documentId.split(":");
                    Uri table = "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Files.getContentUri("external");
                    return Utils.getDataColumn(context, table, "_id=?", new String[]{split[1]});
                default:
                    return null;
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return Utils.getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }
}
