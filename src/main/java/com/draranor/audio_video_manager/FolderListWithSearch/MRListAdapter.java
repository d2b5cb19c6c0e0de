/*
 * Backs a RecyclerView that lists either media files read row by row from a cursor, or the
 * distinct folders that contain those files. setFiles is the entry point: in folder mode it starts
 * a worker thread that reduces the cursor to name-sorted parent directory paths and posts the
 * refresh through a Handler, and in file mode it refreshes at once. Each ViewHolder binds either a
 * folder path or the cursor row at its position. Taps, checkbox toggles and the popup play action
 * go to the MediaItemClickListener, which also decides whether a further selection is allowed.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MRListAdapter extends RecyclerView.Adapter<MRListAdapter.ViewHolder> {

    /**
     * getItemViewType returns CONTENT_TYPE for every position, so every row is built by the same
     * onCreateViewHolder path.
     */
    private int CONTENT_TYPE = 121, BROWSE_FILE_TYPE = 212;

    /**
     * Cursor from the latest setFiles call; in file mode rows are read from it by position, while
     * in folder mode updateList closes it once the folder list is built.
     */
    private Cursor myFiles;
    private Context context;
    /**
     * Sorted, duplicate-free parent directory paths stored as Strings, replaced as a whole by the
     * worker thread.
     */
    private Object[] folderList;
    private String internalStoragePath;
    boolean isFolderList, isAudioList, isMultiSelectEnabled;
    /**
     * Worker that builds folderList; setFiles interrupts a still-running one before starting the
     * next, and the worker checks the interrupt flag inside its loops.
     */
    private Thread folderListMaker;
    private MediaItemClickListener listener;
    private Handler mHandler;

    public MRListAdapter(Context context, MediaItemClickListener listener, boolean isFolderList, boolean isAudioList, boolean isMultiSelectEnabled) {
        this.context = context;
        this.listener = listener;
        this.isFolderList = isFolderList;
        this.isAudioList = isAudioList;
        this.isMultiSelectEnabled = isMultiSelectEnabled;
        internalStoragePath = Environment.getExternalStorageDirectory().getPath();
        // The Handler uses the constructing thread's Looper, so the adapter has to be built on the
        // UI thread for posted notifications to reach the RecyclerView there.
        mHandler = new Handler();

    }

    /**
     * Turns the interrupt flag into an exception so updateList unwinds; the worker's run swallows
     * it, so a cancelled build neither replaces folderList nor notifies.
     */
    private void checkAndThrowInterruptedException() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Interrupted");
        }
    }

    /**
     * Lowercased last path segment, used only as the sort key: "/storage/emulated/0/Music/" loses
     * its trailing slash and yields "music". An empty path makes charAt throw, which is caught,
     * and the result is "".
     */
    private String getFolderName(Object path) {
        String temp = ((String) path).toLowerCase();
        try {
            if (temp.charAt(temp.length() - 1) == '/')
                temp = temp.substring(0, temp.lastIndexOf('/'));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp.substring(temp.lastIndexOf('/') + 1, temp.length());
    }

    /**
     * With no listener every new selection counts as refused.
     */
    private boolean isValidSelection() {
        return listener != null && listener.isValidSelection();
    }

    /**
     * updateList runs on the worker thread, so the change notification and onListPopulated are
     * posted to the Handler's thread instead of being called directly.
     */
    private void notifyDataSetChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onListPopulated();
                }
            }
        });
    }

    /**
     * A CheckBox flips its own state before its click listener runs, so a refused check is
     * reverted here before the listener shows its dialog.
     */
    private void takeActionOnInvalidSelection(CheckBox checkBox) {
        if (checkBox != null) {
            checkBox.setChecked(false);
        }
        listener.showPrePurchaseDialog();
    }

    /**
     * A closed cursor only triggers a refresh and leaves folderList unchanged; a null cursor skips
     * the loop and publishes an empty list.
     */
    private void updateList(final Cursor cursor) throws InterruptedException {
        if (cursor != null && cursor.isClosed()) {
            notifyDataSetChange();
            return;
        }
        Map<String, Object> folderListMap = new HashMap<>();

        // Rewinds to before the first row, since earlier binds may have left the cursor anywhere
        // and moveToNext must start at row 0.
        if (cursor != null && !cursor.isClosed())
            cursor.moveToPosition(-1);
        while (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
            checkAndThrowInterruptedException();
            String cFullPath;
            try {
                // The "_data" column holds the file's absolute path; a row whose file no longer
                // exists is skipped, and any exception while reading a row drops only that row.
                cFullPath = cursor.getString(cursor.getColumnIndex("_data"));
                if (cFullPath != null && new File(cFullPath).exists()) {
                    try {
                        // Strips the file name: "/sdcard/Music/a.mp3" becomes "/sdcard/Music".
                        cFullPath = cFullPath.substring(0, cFullPath.lastIndexOf('/'));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The map serves as a set, so many files in one folder produce a single entry.
                    if (!folderListMap.containsKey(cFullPath))
                        folderListMap.put(cFullPath, true);
                }
            } catch (Exception e) {

            }
        }
        Object[] temp = folderListMap.keySet().toArray();
        Object key;
        // sort folders by their name
        try {
            // Exchange sort on the lowercased last segment with O(n²) comparisons; the interrupt
            // is checked at every comparison. Folders sharing a name keep the HashMap's key order
            // relative to each other.
            for (int i = 0; i < temp.length; i++) {
                for (int j = i + 1; j < temp.length; j++) {
                    checkAndThrowInterruptedException();

                    if (getFolderName(temp[i]).compareTo(getFolderName(temp[j])) > 0) {
                        key = temp[i];
                        temp[i] = temp[j];
                        temp[j] = key;
                    }
                }

            }
        } catch (InterruptedException e) {
            // Rethrown so that cancellation is not absorbed by the generic catch below, which
            // would otherwise publish a partly sorted array.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Published before the notification is posted, so the posted refresh sees the new list.
        folderList = temp;
        notifyDataSetChange();
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    public Cursor getFileListCursor() {
        return myFiles;
    }

    @Override
    public int getItemCount() {
        // Folder mode counts paths and file mode counts cursor rows; any failure while counting
        // reports zero rows.
        try {
            if (isFolderList)
                return folderList != null ? folderList.length : 0;
            else
                return myFiles != null ? myFiles.getCount() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return CONTENT_TYPE;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        if (isFolderList) {
            if (folderList != null)
                try {
                    viewHolder.bindModel((String) folderList[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else if (myFiles != null && !myFiles.isClosed()) {
            // All holders share one cursor, so it has to be moved to this position right before
            // the holder reads it; a closed cursor leaves the holder's previous content in place.
            myFiles.moveToPosition(position);
            viewHolder.bindModel(context, myFiles);
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View contentView;

        // Audio, video and folder rows use separate layouts, and ViewHolder looks up the same view
        // ids in each of them.
        if (!isFolderList) {
            contentView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(isAudioList ? R.layout.file_selector_single_item : R.layout.video_file_selector_single_item, viewGroup, false);

        } else {
            contentView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.folder_list_single_item, viewGroup, false);

        }
        return new ViewHolder(contentView, listener, isFolderList, isAudioList, isMultiSelectEnabled);
    }


    public void setFiles(final Cursor cursor) {

        if (isFolderList) {
            if (folderListMaker != null && folderListMaker.isAlive())
                folderListMaker.interrupt();
        }
        // Replaced in both modes, so getFileListCursor always returns the latest cursor even while
        // a folder build is running.
        myFiles = cursor;
        if (isFolderList) {
            folderListMaker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker reads the cursor it was started with, not myFiles, so a later
                        // setFiles cannot change what an older worker is reading.
                        updateList(cursor);
                    } catch (InterruptedException e) {
                    }
                }
            });
            folderListMaker.start();
        } else {
            // File mode notifies synchronously, so setFiles has to be called on the UI thread in
            // this mode.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onListPopulated();
            }
        }
    }

    /**
     * Inner class so it can reach the adapter's context, internalStoragePath and isValidSelection.
     * It keeps the model of the row it last bound, and isChecked mirrors the listener's selection
     * state for that row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AudioFile selectedAudio;
        private VideoFile selectedVideo;
        private CheckBox selectMediaCheckBox;
        private boolean isChecked, isFolderList, isAudioList, isMultiSelectEnabled;
        private TextView titleTextView, durationTextView, sizeTextView;
        private View itemView;
        private MediaItemClickListener listener;
        private ImageView thumbnail;
        private int selectedPosition;
        private String title;
        private ImageButton moreBtn;
        /**
         * Sends any tap on the row to onDefaultFilePickerSelected; it sets none of the view
         * fields, so the bind methods cannot run on a holder built this way.
         */
        private ViewHolder(View view, MediaItemClickListener listener) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDefaultFilePickerSelected();
                    }
                }
            });
        }

        private ViewHolder(View itemView, MediaItemClickListener listener, boolean isFolderList, boolean isAudioList, boolean isMultiSelectEnabled) {
            super(itemView);
            this.itemView = itemView;
            selectMediaCheckBox = itemView.findViewById(R.id.selectCheck);
            moreBtn = itemView.findViewById(R.id.more_btn);
            titleTextView = itemView.findViewById(R.id.audioNameTextView);
            durationTextView = itemView.findViewById(R.id.audioDuration);
            sizeTextView = itemView.findViewById(R.id.createdAt);
            thumbnail = itemView.findViewById(R.id.imageView);
            this.listener = listener;
            this.isFolderList = isFolderList;
            this.isAudioList = isAudioList;
            this.isMultiSelectEnabled = isMultiSelectEnabled;
            itemView.setOnClickListener(this);
            // Folder rows may lack these views, so they are shown and wired only when multi-select
            // is on and both exist; otherwise their layout visibility stands.
            if (isMultiSelectEnabled && selectMediaCheckBox != null && moreBtn != null) {
                selectMediaCheckBox.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
                selectMediaCheckBox.setOnClickListener(this);
                moreBtn.setOnClickListener(this);
            }
        }


        /**
         * A row whose file is missing is collapsed with GONE and binding stops there, so its texts
         * stay as they were before.
         */
        private void bindAudioModel(Context context, Cursor cursor) {
            selectedAudio = new AudioFile(cursor);
            if (selectedAudio.getFilePath() != null && new File(selectedAudio.getFilePath()).exists()) {
                updateView(View.VISIBLE);
            } else {
                updateView(View.GONE);
                return;
            }
            try {
                // Shows the file name from the path, for example "/sdcard/Music/song.mp3" becomes
                // "song.mp3"; if that fails, the model's title is used instead.
                title = cursor.getString(cursor.getColumnIndex("_data"));
                setTitle(title.substring(title.lastIndexOf('/') + 1, title.length()));
            } catch (Exception e) {
                title = selectedAudio.getTitle();
                setTitle(title);
            }
            if (isMultiSelectEnabled) {
                // Holders are recycled, so the checked state is read again from the listener on
                // every bind rather than kept per holder.
                isChecked = listener.isSelected(selectedAudio.getFilePath());
                selectMediaCheckBox.setChecked(isChecked);
            }
            setDurationTextView(selectedAudio.getDuration());
            setSizeTextView(selectedAudio.getSize());
        }

        private void bindModel(Context context, Cursor cursor) {
            if (isAudioList) {
                bindAudioModel(context, cursor);
            } else {
                bindVideoModel(context, cursor);
            }
        }

        /**
         * title keeps the full path, which onClick passes to onSelectedFolder. For
         * "/storage/emulated/0/DCIM/" the first line shows "DCIM" and the second shows the full
         * path; any path not containing internalStoragePath gets the SD card icon.
         */
        private void bindModel(String path) {
            title = path;
            if (path.charAt(path.length() - 1) == '/')
                path = path.substring(0, path.lastIndexOf('/'));

            path = path.substring(path.lastIndexOf('/') + 1, path.length());
            titleTextView.setText(path);
            durationTextView.setText(title);
            if (!title.contains(internalStoragePath))
                thumbnail.setImageResource(R.drawable.avm_sd_card_dir);
            else
                thumbnail.setImageResource(R.drawable.folder_icon);
        }

        private void bindVideoModel(Context context, Cursor cursor) {
            selectedVideo = new VideoFile(cursor);
            if (selectedVideo.getFilePath() != null && new File(selectedVideo.getFilePath()).exists()) {
                updateView(View.VISIBLE);
            } else {
                updateView(View.GONE);
                return;
            }
            try {
                title = cursor.getString(cursor.getColumnIndex("_data"));
                setTitle(title.substring(title.lastIndexOf('/') + 1, title.length()));
            } catch (Exception e) {
                title = selectedVideo.getTitle();
                setTitle(title);
            }

            setDurationTextView(selectedVideo.getDuration());
            setSizeTextView(selectedVideo.getSize());
            if (isMultiSelectEnabled) {
                isChecked = listener.isSelected(selectedVideo.getFilePath());
                selectMediaCheckBox.setChecked(isChecked);
            }
            try {
                // Picasso loads the thumbnail from the file URI and shows the placeholder while it
                // loads; an exception thrown by the call itself falls back to the placeholder
                // image.
                Picasso.get().load(selectedVideo.getFileUri()).fit().centerCrop().placeholder(R.drawable.avm_placeholder_video).into(thumbnail);
            } catch (Exception e) {
                thumbnail.setImageResource(R.drawable.avm_placeholder_video);
            }
        }

        private void playTheFile() {
            if (listener != null) {
                // Reads the model matching the list kind; the other model field is never bound in
                // this holder.
                Uri uri = isAudioList ? selectedAudio.getFileUri() : selectedVideo.getFileUri();
                listener.onPlayMediaFile(uri, isAudioList);
            }
        }

        private void setDurationTextView(String duration) {
            durationTextView.setText(duration);
        }

        private void setSizeTextView(String size) {
            sizeTextView.setText(size);
        }

        private void setTitle(String title) {
            titleTextView.setText(title);
        }

        private void showPopupMenu(View v) {

            // The theme wrapper styles the popup; only the play item is handled, and returning
            // false leaves the event unconsumed.
            Context wrapper = new ContextThemeWrapper(context, R.style.fileSelectorPopupMenuStyle);
            PopupMenu popup = new PopupMenu(wrapper, v);
            popup.inflate(R.menu.file_picker_list_item_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_play:
                            playTheFile();
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            popup.show();
        }

        /**
         * Flips the local state first, then reports the bound model and its new state to the
         * listener.
         */
        private void toggleSelection() {
            isChecked = !isChecked;
            this.selectMediaCheckBox.setChecked(isChecked);
            if (isAudioList) {
                listener.onMediaSelectionChanged(selectedAudio, isChecked);
            } else {
                listener.onMediaSelectionChanged(selectedVideo, isChecked);
            }
        }

        private void updateView(int visibility) {
            itemView.setVisibility(visibility);
            titleTextView.setVisibility(visibility);
            durationTextView.setVisibility(visibility);
            sizeTextView.setVisibility(visibility);
            thumbnail.setVisibility(visibility);
            // When showing a row without multi-select, the checkbox and more button keep their
            // layout visibility; hiding a row always hides them as well.
            if (visibility == View.VISIBLE && !isMultiSelectEnabled)
                return;
            selectMediaCheckBox.setVisibility(visibility);
            moreBtn.setVisibility(visibility);
        }

        @Override
        public void onClick(View v) {
            // Unchecking is always allowed, while checking needs isValidSelection; a refused check
            // falls through to takeActionOnInvalidSelection.
            if (v.getId() == R.id.selectCheck) {
                if (isChecked || isValidSelection()) {
                    toggleSelection();
                    return;
                }
            } else if (v.getId() == R.id.more_btn) {
                showPopupMenu(v);
                return;
            } else {
                // Folder rows report the full path and never enter the selection checks.
                if (isFolderList) {
                    listener.onSelectedFolder(title);
                    return;
                }

                if (isChecked || isValidSelection()) {
                    if (isMultiSelectEnabled) {
                        toggleSelection();
                    } else {
                        if (isAudioList) {
                            listener.onSelectedAudio(selectedAudio);
                        } else {
                            listener.onSelectedVideo(selectedVideo);
                        }
                    }
                    return;
                }
            }
            // Reached only when a new selection was refused, from either the checkbox or a row
            // tap.
            takeActionOnInvalidSelection(selectMediaCheckBox);
        }
    }
}
