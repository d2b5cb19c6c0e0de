/*
 * Shows each batch job as a card in a RecyclerView with its processor type, one row per input file
 * (video inputs get a thumbnail loaded by Picasso), the configuration text and a status line
 * coloured by status code. Each bind hands the bound BatchProcess to the holder, and button clicks
 * pass it to the Listener. The output-file buttons appear only for successful jobs. Exactly one
 * row position, adPosition, has its ad holder filled through the listener, and every other row's
 * ad holder is emptied and hidden. No rows exist until setFiles supplies a list.
 */
package com.draranor.audio_video_manager.batch_processing.batchlistscreen;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.squareup.picasso.Picasso;

import java.util.List;

//  adapter for recycler view
public class BatchListAdapter extends RecyclerView.Adapter<BatchListAdapter.ViewHolder> {

    private Context context;
    private List<BatchProcess> batchList;
    private Listener listener;
    /**
     * Row position whose ad holder is handed to the listener; it starts at 0, so the first card
     * hosts the ad until updateAdPosition changes it.
     */
    int adPosition = 0;

    // listener for call backs
    public interface Listener {
        void onDeleteOutputFile(BatchProcess process);

        void onShareOutputFile(ProcessingInfo processingInfo);

        void onPlayOutputFile(String filePath, ProcessorsFactory.ProcessorType processorType);

        void onCardRemove(BatchProcess process);

        /**
         * Receives the ad container of the row at adPosition. This adapter only ever hides the
         * holder and never sets it visible, so showing it is up to the implementation.
         */
        void populateAd(LinearLayout adHolder);
    }

    public BatchListAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setFiles is called.
        if (batchList != null)
            return batchList.size();
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The position is passed along so the holder can decide whether this row carries the ad.
        viewHolder.bindData(context, batchList.get(position), position);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.batch_list_single_item, viewGroup, false);
        return new ViewHolder(view);
    }

    public void setFiles(List<BatchProcess> batchList) {
        // The caller's list is kept by reference, so later changes to it show only after the next
        // notify call.
        this.batchList = batchList;

        // Every row is rebound, which also re-applies the ad placement to each row.
        notifyDataSetChanged();
    }

    /**
     * The process field holds the job bound last, so a click on a recycled view reports the card
     * currently shown and not an earlier one.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView processorTypeTxtView;
        private ImageButton removeCardBtn;
        private LinearLayout processFileContainer;
        private TextView configDetails;
        private TextView statusDetails;
        private ImageButton deleteFileBtn;
        private ImageButton shareFileBtn;
        private ImageButton openFileBtn;
        private LinearLayout controllerLayout;
        private LinearLayout adHolder;
        private BatchProcess process;

        public ViewHolder(View itemView) {
            super(itemView);
            processorTypeTxtView = itemView.findViewById(R.id.processor_type_txt_view);
            removeCardBtn = itemView.findViewById(R.id.remove_card_btn);
            processFileContainer = itemView.findViewById(R.id.process_files_container);
            configDetails = itemView.findViewById(R.id.config_details);
            statusDetails = itemView.findViewById(R.id.status_details);
            adHolder = itemView.findViewById(R.id.ad_holder);
            controllerLayout = itemView.findViewById(R.id.success_control_panel);
            deleteFileBtn = itemView.findViewById(R.id.delete_file_btn);
            shareFileBtn = itemView.findViewById(R.id.share_file_btn);
            openFileBtn = itemView.findViewById(R.id.open_file_btn);
        }

        public void bindData(Context context, BatchProcess batchProcess, int position) {
            // Kept for onClick, which reads the job when a button is pressed.
            this.process = batchProcess;
            ProcessingInfo processingInfo = batchProcess.getProcessingInfo();
            processorTypeTxtView.setText(batchProcess.getProcessorType().name());
            inflateFileList(batchProcess);
            // The holder is the click listener for all four buttons and tells them apart by view
            // id in onClick.
            removeCardBtn.setOnClickListener(this);

            configDetails.setText(processingInfo.toString());
            // The status text goes into the status_msg format string before it is shown.
            statusDetails.setText(context.getString(R.string.status_msg, batchProcess.getStatusDetails()));
            updateStatusColor(batchProcess.getStatusCode(), position);

            shareFileBtn.setOnClickListener(this);
            openFileBtn.setOnClickListener(this);
            deleteFileBtn.setOnClickListener(this);
        }


        private void inflateFileList(BatchProcess batchProcess) {
            // A recycled holder still has the file rows of its previous job, so without this the
            // rows would pile up on each bind.
            processFileContainer.removeAllViews();
            // loop through all files
            boolean isAudioData = isAudioData(batchProcess.getProcessorType());
            for (MediaFile mediaFile : batchProcess.getSelectedMediaFiles()) {
                addNewRow(isAudioData, mediaFile.getFilePath(), mediaFile.getFileUri());
            }
        }

        // check is it audio or video file
        private boolean isAudioData(ProcessorsFactory.ProcessorType processorType) {
            // Only the two audio processor types count as audio, and every other type is treated
            // as video and gets a thumbnail.
            switch (processorType) {
                case AUDIO_CONVERTER:
                case AUDIO_MERGER:
                    return true;
                default:
                    return false;

            }
        }

        // add new viewHolder to represent single file
        private void addNewRow(boolean isAudioData, String filePath, Uri fileUri) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.single_batch_file, null, false);
            TextView fileNameTxtView = rowView.findViewById(R.id.file_name_txt_view);
            TextView filePathTxtView = rowView.findViewById(R.id.file_path_txt_view);
            ImageView fileIcon = rowView.findViewById(R.id.file_icon);
            // With "/storage/music/a.mp3" the last slash is at 14, so the name starts at 15 and
            // reads "a.mp3". For a path with no slash, lastIndexOf gives -1, the index becomes 0
            // and the whole path is shown.
            int index = filePath.lastIndexOf('/') + 1;
            if (index < 0) {
                index = 0;
            }
            fileNameTxtView.setText(filePath.substring(index));
            filePathTxtView.setText(filePath);
            // Audio rows keep whatever icon the row layout defines.
            if (!isAudioData) {
                // fit() scales the image to the icon's measured size, and the placeholder shows
                // until the thumbnail loads.
                Picasso.get().load(fileUri).fit().centerCrop().placeholder(R.drawable.avm_placeholder_video).into(fileIcon);
            }

            processFileContainer.addView(rowView);
        }


        // handle interaction
        @Override
        public void onClick(View view) {
            // With no listener every button press is ignored.
            if (listener == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.remove_card_btn:
                    listener.onCardRemove(process);
                    break;
                case R.id.delete_file_btn:
                    listener.onDeleteOutputFile(process);
                    break;
                case R.id.share_file_btn:
                    listener.onShareOutputFile(process.getProcessingInfo());
                    break;
                case R.id.open_file_btn:
                    // The output path and the processor type are sent together so the receiver can
                    // choose how to play the file.
                    listener.onPlayOutputFile(process.getProcessingInfo().getOutputFilePath(), process.getProcessorType());
                    break;
            }
        }

        private void updateStatusColor(BatchProcess.StatusCode statusCode, int index) {
            switch (statusCode) {
                case RUNNING:
                    statusDetails.setTextColor(Color.CYAN);
                    break;
                case SUCCESSFUL:
                    statusDetails.setTextColor(Color.GREEN);
                    break;
                case FAILED:
                    statusDetails.setTextColor(Color.RED);
                    break;
                default:
                    statusDetails.setTextColor(Color.LTGRAY);
                    break;
            }

            // The panel is set to GONE for each status other than SUCCESSFUL, so a recycled row
            // from a successful job does not keep its buttons.
            switch (statusCode) {
                case SUCCESSFUL:
                    controllerLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    controllerLayout.setVisibility(View.GONE);
                    break;
            }

            // clear and hide the ad on every item except the ad position
            try {
                // The ad row is filled through the listener; other rows are cleared and hidden.
                if (index != adPosition) {
                    // Emptying the frame drops any ad views a recycled row still carries from when
                    // it was the ad row.
                    FrameLayout frameLayout = adHolder.findViewById(R.id.adFrameLayout);
                    frameLayout.removeAllViews();
                    adHolder.setVisibility(View.GONE);
                } else {
                    loadBannerAd(index);
                }
            } catch (Exception e) {

            }
        }

        private void loadBannerAd(int position) {
            if (listener != null) {
                listener.populateAd(adHolder);
            }
        }
    }

    /**
     * Only the new position is rebound. A negative or out-of-range value is stored but refreshes
     * nothing; for example, with 3 items updateAdPosition(5) sets the field and notifies no row.
     */
    public void updateAdPosition(int adPosition) {
        this.adPosition = adPosition;
        if (adPosition >= 0 && batchList != null) {
            if (adPosition < batchList.size()) {
                notifyItemChanged(adPosition);
            }
        }
    }
}
