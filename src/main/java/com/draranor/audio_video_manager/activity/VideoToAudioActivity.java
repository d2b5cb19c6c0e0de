/*
 * Converts one selected video, or queues several, into an audio file. During setup the format list
 * is filled, and for a single file FileFormatExtractor probes the path in
 * MusicPlayerModule.mediaPath; its onFailure callback records whether audio exists and sets the
 * default output format. The compress switch checks the hidden mode_selector group, and
 * onCheckedChanged then shows or hides the encoding controls and fills the spinner with bitrates
 * (CBR) or quality levels (VBR). The chosen values sit in selectedBitrate, selectedQuality and
 * encodingType until convertOrQueue passes them to either the batch queue or the multi-threaded
 * processor, whose MProcessListener callbacks drive the progress dialog.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.MProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;

public class VideoToAudioActivity extends VideoSharedMethod implements MProcessor.MProcessListener {
    /**
     * Both stay null in SIMPLE mode and are passed to ProcessingInfo as they are.
     */
    private String selectedBitrate;
    private String selectedQuality;
    private AppCompatSpinner qualityOrBitRateSelector;
    private RadioGroup conversionTypeRadioGroup;
    private RadioGroup encodingTypeRadioGroup;
    private ConstraintLayout encodingControllerView;
    private SwitchCompat mSwitch;
    /**
     * Default spinner position in the descending bitrate list built by setupBitrateSelector.
     */
    private int selectedBitPos;
    /**
     * Stays false until the extractor callback runs; onConvertVideo refuses a single file while it
     * is false.
     */
    private boolean containAudio;

    /**
     * Only meaningful after the extractor has finished probing the file.
     */
    private void checkIfItContainsAudio() {
        containAudio = fileFormatExtractor.hasAudio();
    }

    /**
     * Acts only for a multi-file selection, swapping the player for the file list.
     */
    private void getDataFromIntent() {
        if (getSelectedFiles().size() > 1) {
            hideMusicPlayer();
            showSelectedFileList();
            getSupportActionBar().setTitle(getString(R.string.video_to_audio));
        }
    }

    private void getFileInformation() {
        // The handler overrides only onFailure, so containAudio and the default format are updated
        // only when that callback runs.
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                checkIfItContainsAudio();
                updateFormatSelector(fileFormatExtractor.getFileFormat());
            }
        });
        fileFormatExtractor.process(new ProcessingInfo(MusicPlayerModule.mediaPath, getFileDuration()));
    }

    /**
     * Clearing both values keeps a later simple conversion from carrying bitrate or quality
     * settings left over from advanced mode.
     */
    private void hideAndResetEncoderController() {
        selectedBitrate = null;
        selectedQuality = null;
        hideEncodingController();
        resetEncodingController();
    }

    private void hideEncodingController() {
        encodingControllerView.setVisibility(View.GONE);
    }

    private void initView() {
        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);
        int height = Utilities.dpToPx(200);
        // The same 200 dp value is passed once as is and once negated.
        super.customizeSpinnerPopup(qualityOrBitRateSelector, null, height, height * (-1));

        conversionTypeRadioGroup = findViewById(R.id.mode_selector);
        encodingTypeRadioGroup = findViewById(R.id.encoding_type);
        encodingControllerView = findViewById(R.id.encoding_controller);

        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setVisibility(View.VISIBLE);
        // The switch stands in for the hidden mode_selector group: checking that group fires
        // onCheckedChanged, which swaps the encoding controls. Advanced mode clears the default
        // format, while simple mode restores the format the extractor detected, or null if no
        // probe ran.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String newFileFormat;
                if (isChecked) {
                    conversionTypeRadioGroup.check(R.id.advance_conversion);
                    newFileFormat = null;
                } else {
                    conversionTypeRadioGroup.check(R.id.simple_conversion);
                    newFileFormat = VideoToAudioActivity.this.fileFormatExtractor != null ?
                            VideoToAudioActivity.this.fileFormatExtractor.getFileFormat() : null;
                }
                updateFormatSelector(newFileFormat);

            }
        });
        findViewById(R.id.switchHint).setVisibility(View.VISIBLE);

        encodingType = EncodingType.SIMPLE;
        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        final ArrayAdapter<String> formatAdapter = getVideoToAudioFormats();
        setupFormatSelector(formatAdapter);

        // Multi-file selections skip the probe, so containAudio stays false; onConvertVideo
        // accepts them because of the size check.
        if (getSelectedFiles().size() > 1) {
            getDataFromIntent();
        } else {
            getFileInformation();
        }
    }

    private void resetEncodingController() {
        encodingTypeRadioGroup.check(R.id.radio_cbr);
    }

    private void setupBitrateSelector() {
        final ArrayList<String> bitrates = new ArrayList<>();
        // Candidate bitrates in ascending order; the spinner shows them reversed.
        int[] mBitrates = {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        selectedBitPos = 0;
        if (fileFormatExtractor != null) {
            // Finds the index of the highest entry not above the source bit rate, e.g. a source of
            // 128 stops at index 7. A source below 32, or no extractor, leaves index 0.
            for (int i = 0; i < mBitrates.length && mBitrates[i] <= fileFormatExtractor.getAudioBitRate(); i++) {
                selectedBitPos = i;
            }
        }
        // Halves that index and maps it into the descending list: index 7 gives 7/2 = 3, then 13 -
        // 1 - 3 = 9, which is 64 in the reversed list. Index 0 gives position 12, which is 32.
        selectedBitPos = mBitrates.length - 1 - selectedBitPos / 2;
        for (int i = mBitrates.length - 1; i >= 0; i--) {
            bitrates.add(String.valueOf(mBitrates[i]));
        }

        final ArrayAdapter<String> bitrateAdapter =
                new ArrayAdapter<>(this, R.layout.single_textview_saveoption, bitrates);

        qualityOrBitRateSelector.setAdapter(bitrateAdapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedBitrate = bitrates.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // An empty selection falls back to the computed default position.
                qualityOrBitRateSelector.setSelection(selectedBitPos);
            }
        });

        // Setting the selection makes the spinner report it through the listener, which fills
        // selectedBitrate.
        qualityOrBitRateSelector.setSelection(selectedBitPos);
    }

    /**
     * Builds levels 0 to 9, with labels added at 0, 5 and 9. selectedQuality holds the position as
     * a string, never the label text, and no initial selection is forced here.
     */
    private void setupQualitySelector() {
        ArrayList<String> qualities = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            String temp = String.valueOf(i);
            if (i == 0) {
                temp = temp + "\nHIGH";
            } else if (i == 5) {
                temp = temp + "\nMEDIUM";
            } else if (i == 9) {
                temp = temp + "\nLOW";
            }
            qualities.add(temp);
        }
        final ArrayAdapter<String> qualityAdapter = new ArrayAdapter<>(this, R.layout.single_textview_saveoption, qualities);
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

    private void showEncodingController() {
        encodingControllerView.setVisibility(View.VISIBLE);
    }

    private void startConversion(String outputFileName) {
        // A null mediaPath means no file is chosen, so the user only gets a toast.
        if (MusicPlayerModule.mediaPath != null) {
            isSubscribedUser();
            File inputFile = new File(MusicPlayerModule.mediaPath);
            // The output name gets "." plus the selected format as its extension.
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO, outputFileName,
                    "." + selectedOutputFormat);
            getProcessingFactory();
            currentProcessor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR);
            try {
                // The bitrate, quality and encoding type are passed as they stand, so SIMPLE mode
                // sends nulls for the first two.
                currentProcessor.process(new ProcessingInfo(inputFile.getAbsolutePath(), outputFile
                        , selectedBitrate, selectedQuality, encodingType, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO,
                        duration));
            } catch (Exception e) {
                // Exceptions and the two native-loading errors below all end in the same retry
                // dialog, which is skipped when the activity is finishing.
                if (!isFinishing()) {
                    showErrorDialog(getString(R.string.try_again_msg_on_fail));
                }
            } catch (NoClassDefFoundError e){
                if (!isFinishing()) {
                    showErrorDialog(getString(R.string.try_again_msg_on_fail));
                }
            } catch (UnsatisfiedLinkError e){
                if (!isFinishing()) {
                    showErrorDialog(getString(R.string.try_again_msg_on_fail));
                }
            }
        } else {
            showToast(getString(R.string.please_select_file));
        }
    }

    /**
     * Sets the new default first, then rebuilds the adapter so the list reflects it; null is
     * passed through unchanged.
     */
    private void updateFormatSelector(String newDefaultFormat) {
        super.setDefaultFormat(newDefaultFormat);
        final ArrayAdapter<String> NewFormatAdapter = getVideoToAudioFormats();
        setupFormatSelector(NewFormatAdapter);
    }

    private void updateQualityOrBitrateTextHint(String hint) {
        TextView hintTextView = findViewById(R.id.qualityOrbitrateHint);
        hintTextView.setText(hint);
    }

    @Override
    protected void startBatchConversion(String outputFileName, boolean isEditedByUser) {
        // Builds one BatchProcess per file. When isEditedByUser is true each file keeps its own
        // name, otherwise every file starts from the shared outputFileName.
        for (MediaFile mediaFile : getSelectedFiles()) {
            String boundOutputFileName = getNextAvailableFileName(
                    isEditedByUser ? mediaFile.getFileName() : outputFileName,
                    "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            ProcessingInfo processingInfo = new ProcessingInfo(mediaFile.getFilePath(),
                    getString(R.string.batch_output_file_name, MetaData.VIDEO_TO_AUDIO_DIR, boundOutputFileName, selectedOutputFormat),
                    selectedBitrate, selectedQuality, encodingType, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO,
                    mediaFile.getDurationInMillis());

            BatchProcess.Builder batchBuilder = new BatchProcess.Builder();
            batchBuilder.addMedia(mediaFile);
            batchBuilder.setConfiguration(processingInfo)
                    .setProcessType(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            try {
                BatchProcess mBatchProcess = batchBuilder.build(this);
                addBatchProcess(mBatchProcess);
            } catch (Exception e) {
                // A build failure is only printed, so that file is left out while the others are
                // still queued.
                e.printStackTrace();
            }
        }
        refreshBatchFab();
    }

    @Override
    protected void convertOrQueue(String fileName, boolean usePrefEditText) {
        // Goes to the batch queue when one is already pending or several files are selected, even
        // if only this one is new.
        if (BatchProcessor.getInstance().getBatchSize() > 0 || getSelectedFiles().size() > 1) {
            startBatchConversion(fileName, usePrefEditText);
            takeUserToBatchList(true);
        } else {
            // usePrefEditText chooses selectedFileName over the typed name.
            startProcessing(getNextAvailableFileName(usePrefEditText ? selectedFileName : fileName
                    , "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO));
        }
    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        int stringId;
        switch (checkedId) {
            case R.id.radio_cbr:
                encodingType = EncodingType.CBR;
                setupBitrateSelector();
                stringId = R.string.bitrate;
                break;

            case R.id.radio_vbr:
                encodingType = EncodingType.VBR;
                setupQualitySelector();
                stringId = R.string.quality;
                break;

            case R.id.advance_conversion:
                showEncodingController();
                // Advanced mode always starts at CBR, matching resetEncodingController.
                encodingType = EncodingType.CBR;
                setupBitrateSelector();
                stringId = R.string.bitrate;
                break;
            case R.id.simple_conversion:
                hideAndResetEncoderController();
                encodingType = EncodingType.SIMPLE;
                return;
            default:
                return;
        }
        updateQualityOrBitrateTextHint(getString(stringId));
    }

    @Override
    public void onConvertVideo() {
        // A single file needs detected audio; a multi-file selection is allowed through without a
        // probe.
        if (containAudio || getSelectedFiles().size() > 1) {
            showBatchFileNamePicker(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO.name().toLowerCase());
        } else {
            showToast(getResources().getString(R.string.no_audio_error));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_to_audio);
        super.setUpView();
        initView();
        // Listeners are attached after initView, because initView is what assigns both groups.
        conversionTypeRadioGroup.setOnCheckedChangeListener(this);
        encodingTypeRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onMProcessFinished() {
        // Passes true here and false in dismissMProgressDialog, then reports the saved file.
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    public void showAdOnDialog() {
        super.enableNativeAd(true);
    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void startProcessing(String outputFileName) {
        startConversion(outputFileName);
    }

    @Override
    public void updateMProcessingState(ProcessingStatus status) {
        // Stored in the shared field the parent class reads.
        processingStatus = status;
    }

    @Override
    public void updateMWorkProgress(int percentage, String remainingTimeString, String keepAppOpen) {
        super.updateProgress(percentage, remainingTimeString, keepAppOpen);
    }


}
