/*
 * Shows an ordered list of media files that the user can reorder by dragging a row's handle and
 * shorten by swiping, through the ItemTouchHelperAdapter callbacks onItemMove and onItemDismiss.
 * The adapter holds the caller's list by reference from setFiles or setSelectedFiles, and changes
 * it in place, so getSelectedFiles returns the current order. Pressing a row's handle hands that
 * row's holder to the registered OnStartDragListener, which begins the drag. The playVideo and
 * removeCallback flags turn on tap-to-play for rows bound afterwards and the removal notice for
 * later dismissals.
 */
package com.draranor.audio_video_manager.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.ItemTouchHelper.ItemTouchHelperAdapter;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.MediaFile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class MRRecyclerAdapter extends RecyclerView.Adapter<MRRecyclerAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public interface ItemRemovedListener {
        void onRemoved(int position);
    }

    /**
     * Stays null until setFiles or setSelectedFiles runs; moves and dismissals edit this same list
     * object, so the caller's reference sees every change.
     */
    private ArrayList<MediaFile> selectedFiles;
    private Context context;
    /**
     * Read only in bindModel, so it affects only rows bound after it is set.
     */
    boolean playVideo = false;
    boolean removeCallback = false;
    private ItemRemovedListener removedListener;
    private OnStartDragListener dragListener;

    public MRRecyclerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // With no list yet, size() throws a NullPointerException, which is caught so the count
        // falls back to 0.
        try {
            return selectedFiles.size();
        } catch (Exception e) {
        }
        return 0;
    }

    @NonNull
    @Override
    public MRRecyclerAdapter.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rearrangeable_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The handle listener below passes the holder itself, not this bind-time position, to the
        // drag listener.
        MediaFile mediaFile = selectedFiles.get(position);
        holder.bindModel(mediaFile, holder);
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press on the handle starts the drag. Returning false leaves the touch
                // unconsumed, so the row and other handlers still receive it.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN && dragListener != null)
                    dragListener.onStartDrag(holder);
                return false;
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView, secondaryTextView, sizeTextView;
        private ImageView thumbnail;

        public ImageView handleView;

        private ViewHolder(View view) {
            super(view);
            titleTextView = view.findViewById(R.id.display_name_txt_view);
            secondaryTextView = view.findViewById(R.id.secondary_info_txt_view);
            sizeTextView = view.findViewById(R.id.file_size_txt_view);
            thumbnail = view.findViewById(R.id.file_icon_img_view);
            handleView = view.findViewById(R.id.handle);
        }

        private void bindModel(final MediaFile mediaFile, final ViewHolder holder) {
            try {
                String filePath = mediaFile.getFilePath();
                // Example: "/storage/Music/a.mp3" has its last slash at index 14, so substring(15)
                // gives "a.mp3"; a path with no slash gives -1 and substring(0) keeps the whole
                // string, while a null path throws and the stored title is used instead.
                int lastIndexOfSlash = filePath.lastIndexOf('/');
                String trimmedFileName = filePath.substring(lastIndexOfSlash + 1);
                setTitle(trimmedFileName);
            } catch (Exception e) {
                setTitle(mediaFile.getTitle());
            }
            setDurationTextView(mediaFile.getDuration());
            setSizeTextView(mediaFile.getSize());
            // Type 1 gets the fixed music icon; any other type loads an image from the file URI,
            // showing the video placeholder until it arrives.
            if (mediaFile.getFileType() == 1)
                setThumbnail();
            else
                setThumbnail(mediaFile.getFileUri());

            if (playVideo) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The URI is read from the file captured at bind time, when the row is
                        // tapped.
                        playVideo(mediaFile.getFileUri());
                    }
                });
            }


        }

        private void setTitle(String title) {
            titleTextView.setText(title);
        }

        private void setSizeTextView(String size) {
            sizeTextView.setText(size);
        }

        private void setDurationTextView(String duration) {
            secondaryTextView.setText(duration);
        }

        private void setThumbnail() {
            Picasso.get().load(R.drawable.avm_music_icon).into(thumbnail);
        }

        private void setThumbnail(Uri uri) {
            Picasso.get().load(uri).fit().centerCrop().placeholder(R.drawable.avm_placeholder_video).into(thumbnail);
        }
    }

    /**
     * A null URI only shows a toast; otherwise an ACTION_VIEW intent typed as video lets the
     * system pick a player for the URI.
     */
    private void playVideo(Uri uri) {
        if (uri == null) {
            Toast.makeText(context, "Error playing video", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setDataAndType sets the URI and MIME type together, because Intent.setType on its own
        // would clear the data set by the constructor.
        intent.setDataAndType(uri, "video/*");
        context.startActivity(intent);
    }

    public void setFiles(ArrayList<MediaFile> files) {
        // Rebinds every row; setSelectedFiles below swaps the list without notifying, so its
        // caller must refresh the view.
        selectedFiles = files;
        notifyDataSetChanged();
    }

    public ArrayList<MediaFile> getSelectedFiles() {
        return selectedFiles;
    }

    public void setSelectedFiles(ArrayList<MediaFile> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swap exchanges only the two entries, which equals a move when the positions are
        // adjacent; notifyItemMoved mirrors the same change in the view and returning true reports
        // the move as accepted.
        Collections.swap(selectedFiles, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The last remaining item is never removed: the row is only rebound, so the swiped view is
        // drawn again and the list keeps one entry.
        if (getItemCount() == 1) {
            notifyItemChanged(position);
            return;
        }
        // The entry is removed before notifyItemRemoved so the count matches the view; the
        // listener receives the old position only when removeCallback is set and a listener
        // exists.
        selectedFiles.remove(position);
        notifyItemRemoved(position);
        if (removeCallback)
            if (removedListener != null)
                removedListener.onRemoved(position);
    }

    public boolean isPlayVideo() {
        return playVideo;
    }

    public void setPlayVideo(boolean playVideo) {
        this.playVideo = playVideo;
    }

    public boolean isRemoveCallback() {
        return removeCallback;
    }

    public void setRemoveCallback(boolean removeCallback) {
        this.removeCallback = removeCallback;
    }

    public void setRemovedListener(ItemRemovedListener removedListener) {
        this.removedListener = removedListener;
    }

    public ItemRemovedListener getRemovedListener() {
        return removedListener;
    }

    public OnStartDragListener getDragListener() {
        return dragListener;
    }

    public void setDragListener(OnStartDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Writes the same field as setDragListener, so whichever of the two runs last decides the drag
     * listener.
     */
    public void registerListener(OnStartDragListener listener) {
        dragListener = listener;
    }

}
