package com.draranor.audio_video_manager.FolderListWithSearch;

import android.net.Uri;

import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.VideoFile;

/**
 * Callbacks from the list adapter to its owner. MRListFragment implements them and forwards most
 * of them to the host activity.
 */
public interface MediaItemClickListener {

    /**
     * Callback to change the selection status of media
     * file.
     *
     * @param mediaFile which selection statuas need to be changed
     * @param isSelected the new selection status
     */
    void onMediaSelectionChanged(AudioFile mediaFile, boolean isSelected);
    void onMediaSelectionChanged(VideoFile mediaFile, boolean isSelected);

    /**
     * Callback function to check whether mediaFile is selected or not
     *
     * @return selection status of mediaFile
     */
    boolean isSelected(String mediaFilePath);

    /**
     * To check if user is allowed to select another audio. Generally use for
     * allocating limited space for free users
     *
     * @return allowed to select
     */
    boolean isValidSelection();
    /**
     * Called once the adapter has rows, so the owner can hide its loading indicator.
     */
    void onListPopulated();
    void showPrePurchaseDialog();
    void onDefaultFilePickerSelected();
    void onSelectedFolder(String folderPath);
    void onSelectedVideo(VideoFile clickedVideo);
    void onSelectedAudio(AudioFile clickedAudio);

    /**
     * To play the media file with an installed player
     * @param path of media file
     * @param isAudio whether media file is Audio, not video
     */
    void onPlayMediaFile(Uri path, boolean isAudio);

    /**
     * To play the media file with an installed player
     * @param path of media file
     * @param isAudio whether media file is Audio, not video
     */
    void onPlayMediaFile(String path, boolean isAudio);
}
