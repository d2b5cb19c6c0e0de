/*
 * Shows the files picked earlier as a list that can be reordered and trimmed, then hands them to
 * the activity for the requested processor type. On creation it reads the intent extras. For free
 * users it cuts the list to the first N files, where N is the merge limit for the merger and the
 * batch limit otherwise, and shows a purchase dialog. The confirm button's label shows the action
 * and the file count and is updated on each removal. Clicking it stops non-subscribers who have
 * .dav, .dat or .f4v files; otherwise it starts the next activity for a result with the adapter's
 * current list.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.FolderListWithSearch.MRFilePickerActivity;
import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.ArrayList;

public class SelectedfileListViewerActivity extends BaseActivity implements View.OnClickListener,MRRecyclerAdapter.OnStartDragListener, MRRecyclerAdapter.ItemRemovedListener {
    Toolbar toolbar;
    RecyclerView recyclerView;
    Button confirmButton;
    String filePath, fileName;
    long duration;

    String fileUri;
    ProcessorsFactory.ProcessorType processorType;
    private MRRecyclerAdapter adapter;
    private ArrayList<MediaFile> selectedFiles;
    private ItemTouchHelper mItemTouchHelper;

    private boolean freeSelectionLimitExceed(int selectedFilesCount) {

        // The limit is strictly exceeded: with a merge limit of 3, four files exceed it and three
        // do not. Which limit applies depends on processorType, so it must already be set.
        return (isMergingAudio() && selectedFilesCount > getMaxAllowedFreeMerge(this))
                || (!isMergingAudio() && selectedFilesCount > getMaxAllowedBatchProcess(this));
    }

    private ArrayList<MediaFile> getFilteredSelectedFile() {
        ArrayList<MediaFile> allFiles = (ArrayList<MediaFile>) getIntent().getSerializableExtra("SELECTED_FILES");
        // Only the FREE user type is trimmed. The inner if is the whole body of this one.
        if (User.type == User.Type.FREE)
            if (freeSelectionLimitExceed(allFiles.size())) {
                // The first N files are kept in their original order, for example 7 files with a
                // limit of 5 keep indices 0 to 4.
                allFiles = getSelectedFilesForFree(allFiles, isMergingAudio() ? getMaxAllowedFreeMerge(this) : getMaxAllowedBatchProcess(this));
                showPrePurchaseDialog();
            }

        return allFiles;
    }

    private boolean isMergingAudio() {
        return processorType == ProcessorsFactory.ProcessorType.AUDIO_MERGER;
    }

    private ArrayList<MediaFile> getSelectedFilesForFree(ArrayList<MediaFile> allFiles, long totalAllowed) {
        ArrayList<MediaFile> allowedFiles = new ArrayList<>();
        // This is called only when the list is longer than totalAllowed, so every index read
        // exists.
        for (int i = 0; i < totalAllowed; i++) {
            allowedFiles.add(allFiles.get(i));
        }
        return allowedFiles;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.home) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectedfile_list_viewer);
        // Must run before setUpRecyclerView, which reads selectedFiles and processorType, and
        // after setContentView. The button must be found before the recycler setup, which sets its
        // text without a null check.
        retrieveDataFromIntent();
        setupToolbar();
        setupSelectionCompleteButton();
        setUpRecyclerView();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    private void retrieveDataFromIntent() {
        filePath = getIntent().getStringExtra("path");
        fileName = getIntent().getStringExtra("name");
        duration = getIntent().getLongExtra("duration", 0);
        // Must come before getFilteredSelectedFile, which reads processorType through
        // isMergingAudio.
        processorType = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("requested_for");
        selectedFiles = getFilteredSelectedFile();
        fileUri = getIntent().getStringExtra("file_uri");
    }

    private void setUpRecyclerView() {
        recyclerView = findViewById(R.id.file_list_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MRRecyclerAdapter(this);
        // By this point selectedFiles has been set in retrieveDataFromIntent, so the already
        // trimmed list is shown.
        adapter.setFiles(getSelectedFileList());
        adapter.registerListener(this);
        adapter.setPlayVideo(true);
        adapter.setRemoveCallback(true);
        adapter.setRemovedListener(this);
        recyclerView.setAdapter(adapter);

        // The touch helper is kept in a field because onStartDrag starts drags through it.
        SimpleItemTouchHelperCallback simpleItemTouchHelperCallback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(simpleItemTouchHelperCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        if (Utilities.canShowGuideDialog(this)) {
            Utilities.showGuideDialog(this);
        }

        // For example, merging three files gives the merge string followed by "(3)"; any other
        // type uses the convert string.
        confirmButton.setText((isMergingAudio() ? getResources().getString(R.string.merge) : getResources().getString(R.string.convert)) + "(" + getSelectedFileList().size() + ")");



    }

    private void setupSelectionCompleteButton() {

        confirmButton = findViewById(R.id.selectioncompletebutton);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utilities.isSubscribedUser(SelectedfileListViewerActivity.this)) {
                        for (int i = 0; i < selectedFiles.size(); i++) {
                            // The file names are checked one by one, and the first premium suffix
                            // found shows the dialog and stops the click.
                            if (selectedFiles.get(i).getFileNameWithExtension().endsWith(".dav") || selectedFiles.get(i).getFileNameWithExtension().endsWith(".dat") || selectedFiles.get(i).getFileNameWithExtension().endsWith(".f4v")) {
                                String message = getResources().getString(R.string.premium_format_message);
                                Utilities.createAndShowPrePurchaseDialog(SelectedfileListViewerActivity.this, getContentViewId(), message);
                                return;
                            }
                        }
                    }
                    // The result comes back under the file picker's request code.
                    startActivityForResult(startNextIntent(), MRFilePickerActivity.NOTIFY_ON_BACK_REQUEST_CODE);
                }
            });
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_fileselect);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.confirm_selection));
        }
    }

    @Override
    public void onRemoved(int position) {

        if (adapter != null && confirmButton !=null) {
            // The adapter's count reflects the list after the removal.
            confirmButton.setText((isMergingAudio() ? getResources().getString(R.string.merge) : getResources().getString(R.string.convert)) + "(" + adapter.getItemCount() + ")");
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

        mItemTouchHelper.startDrag(viewHolder);

        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(getSelectedFileList().size() + " file");
    }

    protected ArrayList<MediaFile> getSelectedFileList() {
        // A lazy fallback: if the extra is missing, an empty list is used so callers never get
        // null.
        if (selectedFiles == null) {
            selectedFiles = (ArrayList<MediaFile>) getIntent().getSerializableExtra("SELECTED_FILES");
            if (selectedFiles == null) {
                selectedFiles = new ArrayList<>();
            }
        }
        return selectedFiles;
    }

    private long getMaxAllowedBatchProcess(Context context) {
        return KPAdIDRetriever.getInstance().getMaxAllowedBatchProcess( context);
    }

    private long getMaxAllowedFreeMerge(Context context) {
        return KPAdIDRetriever.getInstance().getMaxAllowedFreeMerge(context);
    }

    private void showPrePurchaseDialog() {
        // && binds tighter than ?:, so the merge message is used only when merging and the batch
        // size is below the batch limit. Otherwise the general message is shown with the batch
        // limit cast to int.
        String message = BatchProcessor.getInstance().getBatchSize() < getMaxAllowedBatchProcess(this) && isMergingAudio() ? getString(R.string.pre_purchase_dialog_merge_msg) :
                getString(R.string.pre_purchase_dialog_msg, (int)getMaxAllowedBatchProcess(this));
        Utilities.createAndShowPrePurchaseDialog(this, getContentViewId(), message);
    }

    public Intent startNextIntent() {

        Intent intent = getNextIntent();
        // Takes the adapter's list, which reflects drags and removals. With exactly one file, its
        // own uri, path, name and duration replace the values that came in. With several files,
        // the incoming values are passed on unchanged.
        selectedFiles = adapter.getSelectedFiles();
        if (selectedFiles.size() == 1) {
            fileUri = selectedFiles.get(0).getFileUri().toString();
            filePath = selectedFiles.get(0).getFilePath();
            fileName = selectedFiles.get(0).getFileName();
            duration = selectedFiles.get(0).getDurationInMillis();
        }

        intent.putExtra("path", filePath);
        intent.putExtra("name", fileName);
        intent.putExtra("duration", duration);
        intent.putExtra("requested_for", processorType);
        intent.putExtra("SELECTED_FILES", adapter.getSelectedFiles());
        intent.putExtra("file_uri", fileUri);
        return intent;
    }


    public Intent getNextIntent() {
        switch (processorType) {
            case AUDIO_CUTTER:
                return new Intent(this, AudioCutterActivity.class);
            case AUDIO_CONVERTER:
                return new Intent(this, AudioConverterActivity.class);
            case AUDIO_MERGER:
                return new Intent(this, AudioMergeActivity.class);
            case VIDEO_TO_AUDIO:
                return new Intent(this, VideoToAudioActivity.class);
            case VIDEO_CUTTER:
                return new Intent(this, VideoCutterActivity.class);
            case VIDEO_CONVERTER:
                return new Intent(this, VideoConverterActivity.class);
        }
        // A type that matches no case gives an Intent with no target component.
        return new Intent();
    }
}
