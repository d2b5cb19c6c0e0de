/*
 * Screen that receives a list of audio files from its launching intent, shows them in a list whose
 * rows can be dragged, lets the user pick an output format and merges the files into one file.
 * onCreate builds the views, the format spinner and the list, in that order. The merge button
 * leads to a file-name picker, whose callbacks either queue the merge as a batch job or run it at
 * once through FileMerger. Both paths sum the files' durations into totalDuration, which
 * setDuration copies into the inherited duration field. The inherited outputFile is set when a
 * direct merge starts and is reused by the save, failure and cancel callbacks.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.AlertDialogModule;
import com.draranor.audio_video_manager.processorFactory.FileMerger;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.MRCrossBannerController;

import java.util.ArrayList;

/**
 * Implements OnStartDragListener so that the adapter can ask this activity to start an
 * ItemTouchHelper drag on a row.
 */
public class AudioMergeActivity extends AlertDialogModule implements MRRecyclerAdapter.OnStartDragListener {

    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;
    private ImageButton mMergeBtn;
    private KPBannerController mKpBannerController;
    /**
     * Files from the launching intent, or null if the extra is absent, which onMergeBtnClicked
     * checks. addToBatch reads this list, while mergeAudio reads the adapter's list instead.
     */
    private ArrayList<MediaFile> selectedFiles;
    private Toolbar toolbar;
    private Processor processor;
    /**
     * Sum in milliseconds of the chosen files' durations. It is reset to zero before every merge
     * or batch add, so values never carry over between runs.
     */
    private long totalDuration;
    private AppCompatSpinner formatSelector, qualityOrBitRateSelector;
    private LinearLayoutManager layoutManager;
    /**
     * Extension without the leading dot, set by the format spinner; callers prepend "." when they
     * build file names.
     */
    private String selectedOutputFormat;

    private void getDataFromIntent() {
        // getSerializableExtra returns null when there is no "SELECTED_FILES" extra; the cast
        // assumes the sender stored an ArrayList of MediaFile.
        selectedFiles = (ArrayList<MediaFile>) getIntent().getSerializableExtra("SELECTED_FILES");
    }

    private String getFileName(String originFileName) {
        // Adds the current time in milliseconds so repeated merges get distinct names, e.g.
        // "merged_audio" becomes "merged_audio_" followed by that number.
        return originFileName + "_" + System.currentTimeMillis();
    }

    private ProcessingInfo getProcessingInfo(ArrayList<String> selectedFilePaths, String outputPath, ProcessorsFactory.ProcessorType processorType, long totalDur) {
        ProcessingInfo processingInfo = new ProcessingInfo(selectedFilePaths, outputPath, processorType, totalDur);

        return processingInfo;
    }

    private void initAdLoader() {
        // The body runs on the handler after MetaData.BANNER_AD_CALL_DELAY, and only then makes
        // the ad holder visible.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen left before the delay loads no banner.
                if (isDestroyed()) return;
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                // A network banner is requested only when there is a network, ads are not disabled
                // and no cross promotion can be shown; in every other case, including offline, the
                // cross-promotion banner fills the holder.
                if (KPUtils.isNetworkPresent(AudioMergeActivity.this) && !isAdDisabled() && !KPCrossUtils.canShowCrossPromo(AudioMergeActivity.this)) {
                    showKPBannerAd();
                }
                else {
                    showKPCrossPromoAd();
                }
                // Skipped when ads are disabled; the returned instance is not kept here.
                if (!isAdDisabled())
                    FullScreenAd.getInstance(AudioMergeActivity.this);
            }
        }, MetaData.BANNER_AD_CALL_DELAY);

    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recyclerView);
        mMergeBtn = findViewById(R.id.merge_btn);
        toolbar = findViewById(R.id.toolBar);
        // Subscribers skip ad loading entirely, so the ad holder keeps its layout visibility.
        if(!isSubscribedUser()) {
            initAdLoader();
        }

        mMergeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMergeBtnClicked();
            }
        });
        formatSelector = findViewById(R.id.format_selector);
        // 200 dp converted to pixels; the same value, negated, is passed as the last argument for
        // both spinners.
        int popupHeight = Utilities.dpToPx(200);
        super.customizeSpinnerPopup(formatSelector, formatSelector, popupHeight, popupHeight * -1);
        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);
        super.customizeSpinnerPopup(qualityOrBitRateSelector, null, popupHeight, popupHeight * -1);
    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    private void mergeAudio(String fileName) {
        super.enableNativeAd(false);
        // Stored in the inherited outputFile so that onFileSaved, onProcessFailed and
        // cancelConversion act on the same path; the extension comes from the spinner, e.g. "mp3"
        // gives ".mp3".
        outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_MERGER, fileName,
                "." + selectedOutputFormat);
        // A new FileMerger is created for every merge and kept in processor so cancelConversion
        // can reach it.
        processor = new FileMerger(this, executeBinaryResponseHandler);

        // Paths come from the adapter rather than from selectedFiles, so the merge uses whatever
        // order the adapter holds at this moment.
        ArrayList<MediaFile> mediaFiles = ((MRRecyclerAdapter) mRecyclerView.getAdapter()).getSelectedFiles();

        ArrayList<String> selectedFilePaths = new ArrayList<>();
        // Example: files of 30000, 45000 and 15000 ms give totalDuration 90000.
        totalDuration = 0;
        for (MediaFile mediaFile : mediaFiles) {
            selectedFilePaths.add(mediaFile.getFilePath());
            totalDuration += mediaFile.getDurationInMillis();
        }
        // Called before process so the inherited duration is set before the merge starts
        // reporting.
        setDuration();
        ((FileMerger) processor).process(selectedFilePaths, outputFile,
                ProcessorsFactory.ProcessorType.AUDIO_MERGER);
    }

    private void onMergeBtnClicked() {
        if (selectedFiles != null) {
            // Checks whether one more job is allowed; if not, the pre-purchase dialog is shown in
            // the root view and nothing is queued.
            if (!Utilities.canAddToBatchProcess(this, 1)) {
                Utilities.createAndShowPrePurchaseDialog(this, getContentViewId(),
                        getString(R.string.pre_purchase_dialog_msg));
                return;
            }

            // When jobs are already pending, the picker is shown whatever the file count, so this
            // merge can join the existing batch.
            if (hasPendingBatch(this)) {
                showBatchFileNamePicker(ProcessorsFactory.ProcessorType.AUDIO_MERGER.name().toLowerCase());
                return;
            }
            // Two or more files open the name picker; a single file falls through to the error
            // toast below.
            if (selectedFiles != null && selectedFiles.size() > 1) {
                showBatchFileNamePicker(ProcessorsFactory.ProcessorType.AUDIO_MERGER.name().toLowerCase());
            } else if (selectedFiles.size() > 1) {
                String fileName = "merged_audio";
                pickFileName(fileName, "." + selectedOutputFormat,
                        ProcessorsFactory.ProcessorType.AUDIO_MERGER);
            } else {
                showToast(getString(R.string.selection_less_then_two_error));
            }
        } else {
            showToast(getString(R.string.selection_less_then_two_error));
        }
    }

    private void setUpRecyclerView() {
        // Row changes do not resize the RecyclerView, so it can skip relayout of itself when items
        // move.
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        MRRecyclerAdapter recyclerAdapter = new MRRecyclerAdapter(this);
        recyclerAdapter.setFiles(selectedFiles);
        // Registering this activity lets row drag handles reach onStartDrag.
        recyclerAdapter.registerListener(this);

        mRecyclerView.setAdapter(recyclerAdapter);
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(recyclerAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        // The usage guide is shown only when Utilities allows it, after the list is in place.
        if (Utilities.canShowGuideDialog(this))
            Utilities.showGuideDialog(this);

    }

    private void setupFormatSelector() {
        // List order fixes the spinner positions; onItemSelected maps position i back to the same
        // index, e.g. position 1 gives "wav".
        ArrayList<String> formats = new ArrayList<>();
        formats.add("mp3");
        formats.add("wav");
        formats.add("aac");
        formats.add("ogg");
        formats.add("ac3");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.single_textview_saveoption, formats);
        formatSelector.setAdapter(adapter);
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedOutputFormat = formats.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, the first entry "mp3" is used.
                selectedOutputFormat = formats.get(0);
            }
        });
    }

    private void showKPBannerAd() {
        try {
            // The boolean argument chooses between the AdMob and the other network's ids; any
            // exception while building or requesting is printed and leaves the holder as it is.
            mKpBannerController = new KPBannerController.Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showKPCrossPromoAd() {
        // Uses the same holder as the network banner, so only one of them is loaded there per
        // call.
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));
    }

    @Override
    protected void addToBatch(String task, boolean showStatus) {
        // Builds the job from selectedFiles: each file's path goes into the configuration and the
        // MediaFile itself into the builder.
        ArrayList<String> selectedFilePaths = new ArrayList<>();
        totalDuration = 0;

        BatchProcess.Builder batchProcessBuilder = new BatchProcess.Builder();
        for (MediaFile mediaFile : selectedFiles) {
            selectedFilePaths.add(mediaFile.getFilePath());
            totalDuration += mediaFile.getDurationInMillis();
            batchProcessBuilder.addMedia(mediaFile);
        }

        // The name is derived from the picked task name and the extension, e.g. ".aac", before it
        // is formatted into the batch output path under MetaData.AUDIO_MERGER_DIR.
        String fileName = getNextAvailableFileName(task, "." + selectedOutputFormat,
                ProcessorsFactory.ProcessorType.AUDIO_MERGER);
        ProcessingInfo processingInfo = getProcessingInfo(selectedFilePaths,
                getString(R.string.batch_output_file_name, MetaData.AUDIO_MERGER_DIR,
                        fileName, selectedOutputFormat),
                ProcessorsFactory.ProcessorType.AUDIO_MERGER, totalDuration);

        BatchProcess batchProcess = null;

        // If building fails, the exception is printed and no job is added, but refreshBatchFab
        // still runs so the button reflects the real batch size.
        try {
            batchProcess = batchProcessBuilder
                    .setConfiguration(processingInfo)
                    .setProcessType(ProcessorsFactory.ProcessorType.AUDIO_MERGER)
                    .build(this);
            addBatchProcess(batchProcess);

        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshBatchFab();
    }

    @Override
    protected void addToBatchAndOpenList(String task, boolean showStatus) {
        // With jobs already queued, this merge is appended and the batch list opens with an
        // immediate start; with an empty batch it runs directly under a timestamped name.
        if(BatchProcessor.getInstance().getBatchSize() > 0) {
            addToBatch(task, showStatus);
            takeUserToBatchList(true);
        } else {
            startProcessing(getFileName(task));
        }
    }

    @Override
    public void cancelConversion() {
        // Needs processor to have been set by mergeAudio; the partial output file is deleted and
        // the status returns to IDEAL.
        processor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    protected int getContentViewId() {
        // Purchase screens and dialogs in the base classes are placed in this activity's root view
        // instead of the default content view.
        return R.id.root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_merge);
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getResources().getString(R.string.selected_files_txt));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Order matters: initView finds formatSelector before setupFormatSelector uses it, and
        // getDataFromIntent fills selectedFiles before setUpRecyclerView hands it to the adapter.
        initView();
        setupFormatSelector();
        getDataFromIntent();
        setUpRecyclerView();
    }

    @Override
    public void onFileSaved() {
        // Registers the finished file, bumps the global counter, may show the rate prompt and
        // records that a merge has completed.
        super.addMediaEntry(outputFile);
        MetaData.CURRENT_COUNTER++;
        showToast(getString(R.string.file_saved));
        checkAndShowRateUsDialog();
        SharedPref.updateMergeCompleteFlag(this, true);
    }

    @Override
    public void onProcessFailed() {
        // Removes any partial output left by the failed merge.
        FileHandler.deleteFile(outputFile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null)
            mKpBannerController.onBannerDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner exists only if showKPBannerAd built it, so resume is forwarded only then.
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
        // Runs on every resume so ads disabled during the session take effect when the user
        // returns.
        removeBannerOnAdDisable();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void removeBannerOnAdDisable() {
        // For non-subscribers whose ads are now disabled, the network banner is destroyed, the
        // holder cleared and the cross-promotion banner loaded in its place; any exception is
        // ignored.
        try {
            if (!isSubscribedUser()) {
                if (isAdDisabled()) {
                    if (mKpBannerController != null) {
                        mKpBannerController.onBannerDestroy();
                    }
                    ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
                    showKPCrossPromoAd();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setDuration() {
        // Copies the milliseconds total into the inherited duration field.
        this.duration = totalDuration;
    }

    public void setToolbarTitle(String title) {
        try {
            getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startProcessing(String task) {
        // A null task name starts nothing.
        if(task != null) {
            mergeAudio(task);
        }
    }
}
