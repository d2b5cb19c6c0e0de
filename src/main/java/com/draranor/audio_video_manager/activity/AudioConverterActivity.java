/*
 * Converts audio to another format, for either a single file passed in the intent or a list of
 * selected files. onCreate wires the toolbar, views, intent data and format spinner, then the
 * listeners, and loads ads unless the user is subscribed. A switch flips the hidden mode radio
 * group, and onCheckedChanged fills the shared quality/bitrate spinner for CBR or VBR. The convert
 * button opens the base class's name picker, whose callback either queues BatchProcess jobs or
 * runs one conversion through a multi-threaded processor. Progress, success and failure come back
 * through the MProcessListener callbacks, which drive the base class's progress dialog and clean
 * up the output file.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPInterstitialController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.MProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.MRCrossBannerController;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers itself as the listener for both radio groups, the convert button, processor callbacks
 * and drag starts from the file list.
 */
public class AudioConverterActivity extends MusicPlayerModule implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, MProcessor.MProcessListener, MRRecyclerAdapter.OnStartDragListener {
    private FileFormatExtractor fileFormatExtractor;
    private ArrayList<MediaFile> selectedFiles;
    private EncodingType encodingType;
    private Processor processor;
    private ProcessorsFactory processorsFactory;
    private AppCompatSpinner formatSelector;
    private AppCompatSpinner qualityOrBitRateSelector;
    private RadioGroup conversionTypeRadioGroup;
    private RadioGroup encodingTypeRadioGroup;
    private ImageButton convertBtn;
    /**
     * Stays null in simple mode, so the processor receives no bitrate; it is set from the
     * descending bitrate list in CBR mode.
     */
    private String selectedBitrate;
    /**
     * Holds the VBR spinner position as text, "0" to "9", not the label shown; null in simple
     * mode.
     */
    private String selectedQuality;
    private String selectedOutputFormat;
    private ConstraintLayout encodingControllerView;
    private SwitchCompat mSwitch;
    private KPBannerController mKpBannerController;
    private KPInterstitialController mKPInterstitialController;
    private Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Position in the descending bitrate list that is selected by default and restored when
     * nothing is selected.
     */
    private int selectedBitPos;
    /**
     * The single file's display name from the "name" extra; used as the toolbar title and as the
     * output name in single-file mode.
     */
    private String selectedFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_converter);
        // The action bar must exist before initView, because initView sets its title.
        setupToolBar();
        initView();
        // Runs after initView so that, for several files, the generic converter title replaces the
        // single file's name.
        getDataFromIntent();
        // formatSelector is only assigned in initView, so the selector must be set up after it.
        setupFormatSelector();
        conversionTypeRadioGroup.setOnCheckedChangeListener(this);
        encodingTypeRadioGroup.setOnCheckedChangeListener(this);
        convertBtn.setOnClickListener(this);
        if (!isSubscribedUser()) {
            initAdLoader();
        }
    }

    private void initAdLoader() {
        // After 250 ms the ad holder is shown and filled with a banner only when a network is
        // present, ads are not disabled and no cross promo can be shown; in every other case the
        // cross promo fills it.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);

                if (KPUtils.isNetworkPresent(AudioConverterActivity.this) &&
                        !isAdDisabled() && !KPCrossUtils.canShowCrossPromo(AudioConverterActivity.this))
                    showKPBannerAd();
                else
                    showKPCrossPromoAd();

            }
        }, 250);

        // Creating the full-screen ad instance is delayed separately and skipped while ads are
        // disabled.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdDisabled()) {
                    FullScreenAd.getInstance(AudioConverterActivity.this);
                }
            }
        }, MetaData.INTERSTITIAL_CALL_DELAY);

    }

    private void setupToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here, since setSupportActionBar was just called; the title stays empty until
        // initView sets it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        formatSelector = findViewById(R.id.format_selector);

        int spinnerWidth = Utilities.dpToPx(200);
        // Both spinners get a 200 dp popup with a horizontal offset of minus that width.
        super.customizeSpinnerPopup(formatSelector, formatSelector, spinnerWidth, spinnerWidth * -1);

        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);

        super.customizeSpinnerPopup(qualityOrBitRateSelector, null, spinnerWidth, spinnerWidth * -1);

        conversionTypeRadioGroup = findViewById(R.id.mode_selector);
        encodingTypeRadioGroup = findViewById(R.id.encoding_type);
        convertBtn = findViewById(R.id.convert_btn);
        encodingControllerView = findViewById(R.id.encoding_controller);
        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setVisibility(View.VISIBLE);
        // The switch is the visible mode control: checking the radio button fires
        // onCheckedChanged, which does the actual mode change.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                conversionTypeRadioGroup.check(b ? R.id.advance_conversion : R.id.simple_conversion);

            }
        });

        // The radio group stays hidden; only the switch and its hint are shown.
        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        findViewById(R.id.switchHint).setVisibility(View.VISIBLE);


        selectedFileName = getIntent().getStringExtra("name");
        // Built with the handler inherited from the base class; startConversion rebuilds it if it
        // is null.
        processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
        // Simple encoding until the user turns on advanced mode.
        encodingType = EncodingType.SIMPLE;
        getFileInformation();
        getSupportActionBar().setTitle(selectedFileName);
    }

    private void getDataFromIntent() {
        // With more than one file the player is hidden and a reorderable list is shown; a null or
        // one-item list keeps the player views.
        selectedFiles = (ArrayList<MediaFile>) getIntent().getSerializableExtra("SELECTED_FILES");
        if (selectedFiles != null && selectedFiles.size() > 1) {
            hideMusicPlayer();
            showSelectedFileList();
            getSupportActionBar().setTitle(getString(R.string.audio_converter));
        } else {
            setupPlayerViews();
        }
    }

    private void getFileInformation() {
        // The failure override only defers to the default handler.
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String message) {
                super.onFailure(message);
            }
        });
        // Extracts the format of the inherited mediaPath; setupBitrateSelector later reads the
        // source bitrate from this extractor.
        fileFormatExtractor.process(new ProcessingInfo(mediaPath, getFileDuration()));
    }

    private void setupFormatSelector() {
        final ArrayList<String> formats = new ArrayList<>();
        formats.add("mp3");
        formats.add("aac");
        formats.add("ac3");
        formats.add("wav");
        formats.add("ogg");
        formats.add("m4a");
        formats.add("flac");
        formats.add("mp4");

        // Spinner position maps one to one onto this list, so the order here fixes which format
        // each position selects.
        ArrayAdapter formatAdapter = new ArrayAdapter(this, R.layout.single_textview_saveoption, formats);

        formatSelector.setAdapter(formatAdapter);
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its initial position once laid out, so "mp3" becomes the
                // output format unless the user picks another.
                selectedOutputFormat = formats.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedOutputFormat = formats.get(0);
            }
        });
    }

    private void setupQualitySelector() {
        final ArrayList<String> qualities = new ArrayList<>();

        // Builds ten levels, 0 to 9, adding a second label line at 0, 5 and 9; for example
        // position 5 shows "5\nMEDIUM" but stores "5".
        for (int i = 0; i < 10; i++) {
            String str = String.valueOf(i);

            if (i == 0) str += "\nHIGH";
            else if (i == 5) str += "\nMEDIUM";
            else if (i == 9) str += "\nLOW";
            qualities.add(str);
        }

        ArrayAdapter qualityAdapter = new ArrayAdapter(this, R.layout.single_textview_saveoption, qualities);

        qualityOrBitRateSelector.setAdapter(qualityAdapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedQuality = String.valueOf(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedQuality = String.valueOf(0);
            }
        });
    }

    private void setupBitrateSelector() {
        final ArrayList<String> bitrates = new ArrayList<>();
        // Ascending bitrate table; the loop below depends on this order to stop at the first value
        // above the source bitrate.
        int[] brs = {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        selectedBitPos = 0;
        // Finds the highest table index whose value is no more than the source bitrate; it stays 0
        // when there is no extractor or the source is below 32.
        if (fileFormatExtractor != null) {
            for (int i = 0; i < brs.length; i++) {
                if (brs[i] <= fileFormatExtractor.getAudioBitRate()) {
                    selectedBitPos = i;
                } else
                    break;
            }
        }
        // the list below is shown from the highest bitrate down
        selectedBitPos = 12 - (selectedBitPos / 2);

        for (int i = brs.length - 1; i >= 0; i--) {
            bitrates.add(String.valueOf(brs[i]));
        }

        ArrayAdapter bitrateAdapter = new ArrayAdapter(this, R.layout.single_textview_saveoption, bitrates);

        qualityOrBitRateSelector.setAdapter(bitrateAdapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBitrate = bitrates.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the computed default instead of leaving no bitrate chosen.
                qualityOrBitRateSelector.setSelection(selectedBitPos);
            }
        });
        // Selects the default right away; selectedBitrate is filled when the spinner reports this
        // selection.
        qualityOrBitRateSelector.setSelection(selectedBitPos);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both the mode group and the encoding group send their changes here, so their ids share
        // one switch.
        switch (checkedId) {
            case R.id.simple_conversion:
                // Simple mode clears bitrate and quality so they are not passed to the processor.
                // It also rechecks CBR, which runs the radio_cbr branch again, so SIMPLE is set
                // after it.
                hideAndResetEncoderController();
                encodingType = EncodingType.SIMPLE;
                break;
            case R.id.advance_conversion:
                // No break: advanced mode falls through into the CBR case, so turning it on also
                // selects CBR and fills the bitrate list.
                showEncodingController();
            case R.id.radio_cbr:
                encodingType = EncodingType.CBR;
                setupBitrateSelector();
                updateQualityOrBitrateTextHint(getResources().getString(R.string.bitrate));
                break;
            case R.id.radio_vbr:
                encodingType = EncodingType.VBR;
                setupQualitySelector();
                updateQualityOrBitrateTextHint(getResources().getString(R.string.quality));
                break;
        }
    }

    private void updateQualityOrBitrateTextHint(String s) {
        TextView textView = findViewById(R.id.qualityOrbitrateHint);
        textView.setText(s);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.convert_btn:
                onConvertAudio();
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        // The base class and the pre-purchase dialog use this root id.
        return R.id.root;
    }

    private void hideMusicPlayer() {
        findViewById(R.id.cutterUi).setVisibility(View.GONE);
    }

    private void onConvertAudio() {
        super.pausePlayer();
        // The capacity check counts every selected file; when it fails, a purchase prompt is shown
        // instead of the name picker.
        if (!Utilities.canAddToBatchProcess(this, selectedFiles.size())) {
            Utilities.createAndShowPrePurchaseDialog(AudioConverterActivity.this, getContentViewId(), getString(R.string.pre_purchase_dialog_msg));
            return;
        }
        // The lowercased processor type name is passed to the name picker, which later calls
        // addToBatchAndOpenList.
        showBatchFileNamePicker(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER.name().toLowerCase());
        // Refreshes the inherited duration from the current file.
        duration = getFileDuration();
    }

    private void startConversion(String outputFileName) {
        // Converts only the single inherited mediaPath; a null path shows a toast and starts
        // nothing.
        if (mediaPath != null) {
            File sourceFile = new File(mediaPath);
            // The output extension comes from the chosen format, for example "." + "flac".
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER,
                    outputFileName, "." + selectedOutputFormat);
            try {
                if (processorsFactory == null) {
                    processorsFactory = new ProcessorsFactory(AudioConverterActivity.this,
                            executeBinaryResponseHandler);
                }
                // The converter always runs through the multi-threaded processor, with
                // AUDIO_CONVERTER as the job type.
                processor = processorsFactory.getProcessor(
                        ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR);
                processor.process(new ProcessingInfo(sourceFile.getAbsolutePath(),
                        outputFile, selectedBitrate, selectedQuality, encodingType,
                        ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, getIntent().getLongExtra("duration", 0)));
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                // The dialog is skipped once the activity is finishing, since there is no window
                // left to show it in.
                if (!AudioConverterActivity.this.isFinishing()) {
                    showErrorDialog(getString(R.string.try_again_msg_on_fail));
                }
            }

        } else {
            showToast(getString(R.string.please_select_file));
        }
    }

    private void showAndSetEncodingController() {
        encodingType = EncodingType.CBR;
        setupQualitySelector();
        showEncodingController();
    }

    private void showEncodingController() {
        encodingControllerView.setVisibility(View.VISIBLE);
    }

    private void hideEncodingController() {
        encodingControllerView.setVisibility(View.GONE);
    }

    private void hideAndResetEncoderController() {
        // Clearing both values keeps them out of later ProcessingInfo objects.
        selectedQuality = null;
        selectedBitrate = null;
        hideEncodingController();
        resetEncodingController();
    }

    private void resetEncodingController() {
        // Checking CBR fires onCheckedChanged, which resets encodingType and refills the bitrate
        // spinner.
        encodingTypeRadioGroup.check(R.id.radio_cbr);
    }

    /**
     * Builds the per-file batch configuration from the current format choices and the given
     * duration.
     */
    private ProcessingInfo getProcessingInfo(String sourceFile, String outputFile,
                                             long duration) {
        return new ProcessingInfo(sourceFile, outputFile, selectedBitrate, selectedQuality, encodingType,
                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, duration);
    }

    @Override
    public void showToast(String msg) {
        Toast toast = Toast.makeText(AudioConverterActivity.this, msg, Toast.LENGTH_SHORT);
        // getView can return null, in which case the toast is shown with its default text
        // alignment.
        TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        if (v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null)
            mKpBannerController.onBannerDestroy();
        // Saves MetaData.CURRENT_COUNTER, which onFileSaved increments after each saved file.
        SharedPref.updateCounter(AudioConverterActivity.this, MetaData.CURRENT_COUNTER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
        // Runs after the banner resumes, so a change to the ad-disabled setting made while the
        // activity was away takes effect here.
        removeBannerOnAdDisable();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null)
            mKpBannerController.onBannerPause();
    }


    private void setUpRecyclerView() {
        // The adapter works on the selectedFiles list itself, and the touch helper callback lets
        // rows be dragged to reorder it.
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        MRRecyclerAdapter adapter = new MRRecyclerAdapter(this);
        adapter.setFiles(selectedFiles);
        // Registers this activity so that onStartDrag is called when a row's drag handle is used.
        adapter.registerListener(this);
        mRecyclerView.setAdapter(adapter);
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);
        // Must be set before any drag starts, because onStartDrag uses it.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        // The guide dialog appears only when Utilities allows it.
        if (Utilities.canShowGuideDialog(this)) {
            Utilities.showGuideDialog(this);
        }
    }

    private void showSelectedFileList() {
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setVisibility(View.VISIBLE);
        setUpRecyclerView();

    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    @Override
    public void onProcessFailed() {
        // Removes a partial or failed output so that no broken file is left on disk.
        FileHandler.deleteFile(outputFile);
    }


    @Override
    public void onFileSaved() {
        // Adds the new file to the media entries before the counter is increased and the user is
        // told.
        super.addMediaEntry(outputFile);
        // Persisted in onDestroy.
        MetaData.CURRENT_COUNTER += 1;
        showToast("File Saved");
        checkAndShowRateUsDialog();

    }

    private void showKPBannerAd() {
        try {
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
        MRCrossBannerController mrCrossBannerController = new MRCrossBannerController(this);
        mrCrossBannerController.loadMRBannerController(findViewById(R.id.ad_holder));
    }

    public void removeBannerOnAdDisable() {
        boolean iSUserSubscribed = false;
        // Acts only for non-subscribed users with ads disabled: it destroys any banner, clears the
        // holder and shows the cross promo. Any exception is ignored.
        try {
            iSUserSubscribed = isSubscribedUser();
            if (!iSUserSubscribed) {
                if (isAdDisabled()) {
                    if (mKpBannerController != null)
                        mKpBannerController.onBannerDestroy();
                    ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
                    showKPCrossPromoAd();
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void addToBatch(String customFileName, boolean shouldUseCustomName) {
        // One BatchProcess is queued per selected file, and a build failure skips only that file.
        for (MediaFile file : selectedFiles) {
            // When the flag is set, each output is named after its own source file; otherwise
            // every file starts from the name the user typed.
            if (shouldUseCustomName) {
                customFileName = file.getFileName();
            }
            // The name is then passed through getNextAvailableFileName for the chosen extension
            // and converter directory.
            String uniqueFileName = getNextAvailableFileName(customFileName,
                    "." + selectedOutputFormat,
                    ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
            // Formats the path from a string resource using the converter directory, the name and
            // the format.
            String outputFile = getString(R.string.batch_output_file_name,
                    MetaData.AUDIO_CONVERTER_DIR, uniqueFileName, selectedOutputFormat);

            ProcessingInfo processingInfo = getProcessingInfo(file.getFilePath(), outputFile, file.getDurationInMillis());
            try {
                // creating a new BatchProcess instance
                BatchProcess process = new BatchProcess.Builder()
                        .addMedia(file)
                        .setConfiguration(processingInfo)
                        .setProcessType(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER)
                        .build(this);

                // adding BatchProcess instance to the batch
                addBatchProcess(process);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Refreshes the batch button once, after all files have been queued.
        refreshBatchFab();
    }

    @Override
    protected void addToBatchAndOpenList(String customFileName, boolean shouldUseCustomName) {
        // Queues work whenever a batch already exists or several files were chosen. Only a lone
        // file with an empty batch is converted at once; for example, one file and batch size 0
        // goes to startProcessing.
        if (BatchProcessor.getInstance().getBatchSize() > 0 || selectedFiles.size() > 1) {
            addToBatch(customFileName, shouldUseCustomName);
            takeUserToBatchList(true);
        } else {
            if (shouldUseCustomName) {
                // With the flag set, the single file's intent name replaces the typed name.
                customFileName = selectedFileName;
            }
            customFileName = getNextAvailableFileName(customFileName,
                    "." + selectedOutputFormat,
                    ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
            startProcessing(customFileName);
        }
    }

    @Override
    public void setDuration() {
    }

    @Override
    public void startProcessing(String autoGeneratedName) {
        startConversion(autoGeneratedName);
    }

    @Override
    public void updateMProcessingState(ProcessingStatus status) {
        // Stored in the inherited field; cancelConversion sets it back to IDEAL.
        processingStatus = status;
    }

    @Override
    public void cancelConversion() {
        // processor is only assigned in startConversion, so cancelling assumes a conversion was
        // started.
        processor.cancelConversion();
        // Deletes the partial output left by the cancelled run.
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    public void showAdOnDialog() {
        super.enableNativeAd(true);
    }

    @Override
    public void onMProcessFailed(boolean canRetry, String message) {
        // Deletes the output before the base class shows the failure, and passes on whether a
        // retry is allowed.
        onProcessFailed();
        super.handleProcessFailure(canRetry, message);
    }

    @Override
    public void onMProcessFinished() {
        // The progress dialog is dismissed with true on success and with false from
        // dismissMProgressDialog.
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    public void updateMWorkProgress(int progress, String message, String title) {
        super.updateProgress(progress, message, title);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("GOING_BACK", 1);
        // The result is set before super.onBackPressed finishes the activity, which is when it is
        // delivered to the caller; the extra marks a back navigation.
        setResult(999, intent);
        super.onBackPressed();
    }
}
