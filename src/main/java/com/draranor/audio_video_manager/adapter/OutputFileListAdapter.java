/*
 * Fills RecyclerView rows from a Cursor of output media, moving the cursor to each bound position
 * and building an OutputFile from that row. Selection is a SparseBooleanArray keyed by position,
 * changed through toggleSelection and selectView; any selection shows checkboxes on every row, and
 * each change rebinds all rows with notifyDataSetChanged. setFiles swaps in a new cursor, and
 * remove deletes a file from storage and its content entry. fragmentId is kept only to be read
 * back by the owner.
 */
package com.draranor.audio_video_manager.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.FileOperationHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.OutputFile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class OutputFileListAdapter extends RecyclerView.Adapter<OutputFileListAdapter.ViewHolder> {
    /**
     * This adapter never closes the cursor; binding leaves a row untouched while it is null or
     * closed.
     */
    private Cursor myFiles;
    private int fragmentId;
    private Context context;
    private SparseBooleanArray selectedItems;
    private List<AudioFile> fileList;
    /**
     * Replaced on every bind, so it holds only the most recently bound row.
     */
    private OutputFile file;
    private MediaScannerConnection scanner;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView titleTextView, durationTextView, sizeTextView;
        public CheckBox selectorBox;
        public ViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.imageView);
            titleTextView = v.findViewById(R.id.audioNameTextView);
            durationTextView = v.findViewById(R.id.audioDuration);
            sizeTextView = v.findViewById(R.id.createdAt);
            selectorBox = v.findViewById(R.id.selector_checkbox);


        }
    }

    public OutputFileListAdapter(Context context, int fragmentId) {
        this.context = context;
        this.fragmentId = fragmentId;
        selectedItems = new SparseBooleanArray();
    }

    @NonNull
    @Override
    public OutputFileListAdapter.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.output_file_single_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        if (myFiles != null && !myFiles.isClosed()) {
            // The cursor must sit on this row before OutputFile reads its columns.
            myFiles.moveToPosition(position);
            file = new OutputFile(myFiles);
            try {
                // Any exception while resolving or trimming the path, such as a null path, falls
                // back to the stored title; the trimming keeps the text after the last slash.
                String filePath = FileOperationHandler.getPath(context, file.getFileUri());
                int lastIndexOfSlash = filePath.lastIndexOf('/');
                String trimmedFileName = filePath.substring(lastIndexOfSlash + 1, filePath.length());
                holder.titleTextView.setText(trimmedFileName);
            } catch (Exception exe) {
                holder.titleTextView.setText(file.getTitle());
            }
            // Concatenation hands setText the duration as text rather than as a number.
            holder.durationTextView.setText("" + file.getDuration());
            holder.sizeTextView.setText(file.getSize());
            // Only videos load a thumbnail. Other types show the music icon.
            if (file.getType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                Picasso.get().load(file.getFileUri()).fit().centerCrop().placeholder(R.drawable.avm_placeholder_video).into(holder.thumbnail);
            else {
                // Cancelling stops a load started by an earlier bind of this recycled holder from
                // replacing the music icon later.
                Picasso.get().cancelRequest(holder.thumbnail);
                holder.thumbnail.setImageResource(R.drawable.avm_music_icon);
            }
            // Checkboxes appear on every row once any item is selected and vanish when the
            // selection empties.
            if (getSelectedCount() > 0)
                holder.selectorBox.setVisibility(View.VISIBLE);
            else
                holder.selectorBox.setVisibility(View.GONE);
            // Positions absent from the array read as false, since deselection deletes the key
            // rather than storing false.
            boolean isChecked = selectedItems.get(position);
            if (isChecked)
                holder.selectorBox.setChecked(true);
            else
                holder.selectorBox.setChecked(false);
        }
    }


    @Override
    public int getItemCount() {
        try {
            return (myFiles != null) ? myFiles.getCount() : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Deletes the file at the resolved path when it exists, removes the matching content entry,
     * then rebinds every row.
     */
    public void remove(Context context, Uri draftUri) {
        String path = FileOperationHandler.getPath(context, draftUri);
        File tempFile = new File(path);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(draftUri, null, null);
        notifyDataSetChanged();
    }

    public void removeMediaEntry(Context context, String path) {
        File f = new File(path);
        Uri uri = MediaStore.Audio.Media.getContentUri(path);
    }

    public void toggleSelection(int position) {
        // Example: position 2 unselected reads false, so it is stored as true; toggling it again
        // deletes the key.
        selectView(position, !selectedItems.get(position));
    }

    public void removeSelection() {
        // A fresh array replaces the old one, so a reference taken earlier from getSelectedIds
        // keeps the old selection.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        // Only true values are stored, so size() equals the number of selected positions.
        if (value)
            selectedItems.put(position, value);
        else
            selectedItems.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live array, so later toggles show through it until removeSelection replaces it.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedItems;
    }

    public int getFragmentId() {
        return fragmentId;
    }

    public void setFiles(Cursor files) {
        this.myFiles = files;
        notifyDataSetChanged();
    }
}
