/*
 * Callback that receives the selected media item's URI and the item itself, typed as Object.
 */
package com.draranor.audio_video_manager.interfaces;

import android.net.Uri;

public interface OnMediaItemClickListener {
    void onSelectMediaItem(Uri fileUri, Object mediaFile);
}
