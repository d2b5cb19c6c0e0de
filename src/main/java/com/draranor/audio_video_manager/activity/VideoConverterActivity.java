/*
 * Runs video conversion and compression for one or several selected videos. initView wires the
 * format and resolution selectors, a compress switch, a high-quality checkbox and two bitrate seek
 * bars; together these decide the EncodingType and the bitrate percentages. A single file is
 * probed by a FileFormatExtractor, whose data drives the resolution list and the live output-size
 * estimate, and startConversion hands it to a processor that reports back through the
 * MProcessListener callbacks. When the dialog's choice covers more than one file, addFilesToBatch
 * builds one BatchProcess per file instead. onCreate must set the layout before setUpView and
 * initView, because both look views up by id.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.google.android.gms.common.util.ArrayUtils;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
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
import java.util.Locale;

/**
 * Acts as the processor's listener (progress dialog, progress, state and finish callbacks) and as
 * the video controller dialog's listener (onOptionSelected, startProcessing).
 */
public class VideoConverterActivity extends VideoSharedMethod implements MProcessor.MProcessListener,
        VideoControllerDialog.Listener {
    /**
     * Both hold bare heights such as "720" or the word "Original". selectedOutputResolution stays
     * null until the resolution selector picks an entry, and the compress controls refuse to turn
     * on while it is null.
     */
    private String originalResolution, selectedOutputResolution;
    private AppCompatSpinner resolutionSelector;
    private ConstraintLayout resolutionController;
    CheckBox highQualityCheckBox;
    TextView videoBitratePercent, audioBitratePercent, outputFileSize;
    SeekBar videoBitrateSeekBar, audioBitrateSeekBar;
    LinearLayout outputSizeHolder;
    private SwitchCompat compressSwitch;
    /**
     * Scratch value that only refreshOutputSizeEstimate writes: the source video bitrate scaled by
     * resolution ratio and seek bar percentage.
     */
    private int videoBitrate;
    private int originalAudioBitrate;
    /**
     * Speed chosen in the controller dialog, set in onOptionSelected and passed to every
     * ProcessingInfo built afterwards.
     */
    private String conversionSpeed;
    /**
     * The audio seek bar stores its percentage here as text; startConversion replaces it with the
     * scaled audio bitrate before building the job.
     */
    private String audioBitrate;
    /**
     * Bound to compress_switch, a different view from compressSwitch; both switches write the
     * shared encodingType field.
     */
    private SwitchCompat mSwitch;
    /**
     * Lowercase extensions for which updateOutputFileSize shows a size in MB; any other selected
     * format shows the "unavailable" text.
     */
    String[] sizeCalculableFormats = new String[]{
            "mp4",
            "f4v",
            "mkv",
            "3gp",
            "gp3",
            "mov",
            "avi",
            "m4v",
            "mts",
            "ts"
    };

    /**
     * Builds and queues one batch job for a file. With renameAll the file keeps its own name,
     * otherwise every file starts from firstFileName, and getNextAvailableFileName turns that into
     * the name actually used.
     */
    private void addFileToBatch(MediaFile file, String speed, String resolution, String firstFileName, boolean renameAll, boolean lastFile) {
        String fileName = getNextAvailableFileName(
                renameAll ? file.getFileName() : firstFileName,
                "." + selectedOutputFormat,
                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER
        );
        outputFile = getString(R.string.batch_output_file_name, MetaData.VIDEO_CONVERTER_DIR, fileName, selectedOutputFormat);
        // With compression off, both seek bars are forced to 100 so the job records full bitrate
        // percentages; through the seek bar listeners this also refreshes the size estimate.
        if (!compressSwitch.isChecked()) {
            videoBitrateSeekBar.setProgress(100);
            audioBitrateSeekBar.setProgress(100);
        }
        // newUser() is true when install and last update times match, or when the lookup fails. It
        // then picks RECOMMENDED, otherwise FAST, and the same codec fills both codec arguments
        // below.
        Codec c;
        if (newUser()) {
            Log.d("VideoPlayer", "addFileToBatch: new user");
            c=Codec.RECOMMENDED;
        } else {
            Log.d("VideoPlayer", "addFileToBatch: old user");
            c=Codec.FAST;
        }
        Codec codec = c;
        // Audio bitrates and the probe message are passed as null here, since batch files are not
        // probed by this activity; only the seek bar percentages are carried.
        ProcessingInfo info = new ProcessingInfo(file.getFilePath(), outputFile, null, null,
                null, originalResolution, selectedOutputResolution,
                encodingType, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                duration, null, conversionSpeed,
                videoBitrateSeekBar.getProgress(),
                audioBitrateSeekBar.getProgress(), false, highQualityCheckBox.isChecked(), codec,codec, 4);

        // This replaces the type given to the constructor: compress without high quality gives
        // COMPRESS, compress with high quality gives HIGH_QUALITY_COMPRESS, and compression off
        // gives CONVERT whatever the checkbox says.
        info.setEncodingType((compressSwitch.isChecked() && !highQualityCheckBox.isChecked())
                ? EncodingType.COMPRESS : (compressSwitch.isChecked() && highQualityCheckBox.isChecked())
                ? EncodingType.HIGH_QUALITY_COMPRESS : EncodingType.CONVERT);
        // Keeps the default audio stream and asks for no subtitle stream in the output.
        info.setAudioencodeType(ProcessingInfo.StreamOperationType.DEFAULT_STREAM);
        info.setSubTitleencodeType(ProcessingInfo.StreamOperationType.NO_STREAM);
        BatchProcess.Builder batchProcessBuilder = new BatchProcess.Builder();
        batchProcessBuilder.addMedia(file);
        batchProcessBuilder.setConfiguration(info).setProcessType(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);

        // If building the job throws, the trace is printed and only this file is left out; the
        // caller's loop goes on with the rest.
        try {
            addBatchProcess(batchProcessBuilder.build(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues one job per selected file, then refreshes the batch button. lastFile, which
     * onOptionSelected fills from addToBatch, decides whether the user is then taken to the batch
     * list.
     */
    private void addFilesToBatch(String speed, String resolution, String firstFileName, boolean renameAll, boolean lastFile) {
        for (MediaFile file : getSelectedMediaFiles()) {
            addFileToBatch(file, speed, resolution, firstFileName, renameAll, lastFile);
        }
        refreshBatchFab();
        if (lastFile) {
            takeUserToBatchList(true);
        }
    }

    /**
     * Used only for multi-file selections. Both resolutions start as "Original", and 1900 is
     * passed as the height so the list holds "Original" plus every preset from 1080P down to 240P
     * without a custom-height entry.
     */
    private void getDataFromIntent() {
        if (getSelectedMediaFiles().size() > 1) {
            hideMusicPlayer();
            showSelectedFileList();
            getSupportActionBar().setTitle(getString(R.string.video_converter));
            selectedOutputResolution = "Original";
            originalResolution = "Original";
            setupResolutionSelector(getAvailableResolutionOption(1900));
        }
    }

    /**
     * Probes the single file at MusicPlayerModule.mediaPath. The handler's onFailure callback is
     * what fills the resolution list and preselects the source format.
     */
    private void getFileInformation() {
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
                showVideoHeightAndWidth();
                updateOutputFormat();
            }
        });
        ProcessingInfo processingInfo = new ProcessingInfo(MusicPlayerModule.mediaPath, getFileDuration());
        fileFormatExtractor.process(processingInfo);
    }

    /**
     * File.length() gives 0 for a path that does not exist, so a missing file counts as empty.
     */
    private long getFileSize(String s) {
        return new File(s).length();
    }

    /**
     * Returns the activity itself, for use inside anonymous listeners where "this" is the
     * listener.
     */
    private Context getmContext() {

        return this;
    }

    /**
     * Binds every control and attaches its listener. Listeners registered early (the high-quality
     * checkbox) read the seek bars and compressSwitch only when an event fires, after all of them
     * are assigned below.
     */
    private void initView() {
        outputSizeHolder = findViewById(R.id.output_size_holder);
        outputFileSize = findViewById(R.id.output_file_size);
        encodingType = EncodingType.CONVERT;
        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Compression needs a chosen output resolution. Unchecking here calls the
                    // listener again with false, which resets encodingType to CONVERT.
                    if (selectedOutputResolution == null) {
                        mSwitch.setChecked(false);
                        showToast(getResources().getString(R.string.resolution_low_msg));
                    } else {
                        encodingType = EncodingType.COMPRESS;
                    }
                } else {
                    encodingType = EncodingType.CONVERT;
                }
            }
        });
        // Hides the mode selector and relabels the shared layout for conversion.
        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        updateHint(getString(R.string.convert_to));
        updateBtnHint(getString(R.string.convert));
        setupFormatSelector(super.getVideoToVideoFormats());
        resolutionController = findViewById(R.id.resolution_controller);
        resolutionSelector = findViewById(R.id.resolution_selector);
        resolutionController.setVisibility(View.VISIBLE);
        highQualityCheckBox = findViewById(R.id.highQualityCheckbox);
        highQualityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A non-subscriber gets the purchase dialog and the box is cleared. Clearing it
                // calls this listener again through the else branch, which restores the compress
                // views when compression is on.
                if (isChecked && User.type != User.Type.SUBSCRIBED   ) {
                    Utilities.createAndShowPrePurchaseDialog((AppCompatActivity) getmContext(),
                            getContentViewId(), getResources().getString(R.string.pre_purchase_dialog_high_quality_video));
                    highQualityCheckBox.setChecked(false);
                    return;
                }
                else if (isChecked) {
                    // High quality sets video to 70% and audio to 100% and hides both the size
                    // estimate and the manual bitrate controls.
                    videoBitrateSeekBar.setProgress(70);
                    audioBitrateSeekBar.setProgress(100);
                    findViewById(R.id.output_size_holder).setVisibility(View.GONE);
                    findViewById(R.id.compress_layout).setVisibility(View.GONE);
                } else {
                    if (compressSwitch != null && compressSwitch.isChecked()) {
                        findViewById(R.id.output_size_holder).setVisibility(View.VISIBLE);
                        findViewById(R.id.compress_layout).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        audioBitratePercent = findViewById(R.id.audioBitratepercent);
        videoBitratePercent = findViewById(R.id.videoBitratepercent);
        audioBitrateSeekBar = findViewById(R.id.audioBitrateSeekbar);
        // Progress is set to 100 before a listener is attached, so this initial value does not
        // trigger an estimate.
        audioBitrateSeekBar.setProgress(100);
        audioBitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Keeps the floor at 5%. setProgress(5) calls this method again with 5, which then
                // updates the label and estimate, so the early return avoids doing that twice.
                if (i < 5) {
                    audioBitrateSeekBar.setProgress(5);
                    return;
                }
                audioBitratePercent.setText(i + "%");
                refreshOutputSizeEstimate();
                audioBitrate = String.valueOf(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        videoBitrateSeekBar = findViewById(R.id.videoBitrateSeekbar);
        // Same start value and 5% floor as the audio seek bar, but nothing is stored besides the
        // label and estimate; the progress is read directly when a job is built.
        videoBitrateSeekBar.setProgress(100);
        videoBitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (i < 5) {
                    videoBitrateSeekBar.setProgress(5);
                    return;
                }
                videoBitratePercent.setText(i + "%");
                refreshOutputSizeEstimate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        compressSwitch = findViewById(R.id.compressSwitch);
        compressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same guard as mSwitch, but the return also skips the view changes below when the
                // switch is refused.
                if (isChecked) {
                    if (selectedOutputResolution == null) {
                        compressSwitch.setChecked(false);
                        showToast(getResources().getString(R.string.resolution_low_msg));
                        return;
                    } else {
                        encodingType = EncodingType.COMPRESS;
                    }
                } else {
                    encodingType = EncodingType.CONVERT;
                }
                if (isChecked) {

                    findViewById(R.id.highQualityCheckboxLayout).setVisibility(View.VISIBLE);
                    // The size estimate depends on one file's probe data, so it is shown only for
                    // a single selection.
                    if (getSelectedMediaFiles().size() <= 1) {
                        findViewById(R.id.output_size_holder).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.compress_layout).setVisibility(View.VISIBLE);
                    // Turning compression on starts video at 70% and audio at 100%. Turning it off
                    // resets both to 100 and hides the controls, leaving the size holder INVISIBLE
                    // (space kept) rather than GONE.
                    videoBitrateSeekBar.setProgress(70);
                    audioBitrateSeekBar.setProgress(100);
                } else {
                    audioBitrateSeekBar.setProgress(100);
                    videoBitrateSeekBar.setProgress(100);
                    findViewById(R.id.output_size_holder).setVisibility(View.INVISIBLE);
                    findViewById(R.id.highQualityCheckboxLayout).setVisibility(View.GONE);
                    findViewById(R.id.compress_layout).setVisibility(View.GONE);
                }
            }
        });
        // Several files get the fixed "Original"-first resolution list; one file is probed first.
        if (getSelectedMediaFiles().size() > 1) {
            getDataFromIntent();
        } else {
            getFileInformation();
        }
    }

    /**
     * Two getPackageInfo calls supply firstInstallTime and lastUpdateTime; equal values mean the
     * app has not been updated since install. Any exception falls through to true.
     */
    private boolean newUser() {

        try {
            long installed = getmContext().getPackageManager().getPackageInfo(getmContext().getPackageName(), 0).firstInstallTime;
            long updateTime =getmContext().getPackageManager().getPackageInfo(getmContext().getPackageName(), 0).lastUpdateTime;
            Log.d("VideoPlayer", "newUser: first time -> " +installed+" -- "+updateTime);
            return installed == updateTime;
        } catch (Exception E) {
        }
        return true;
    }

    /**
     * The extractor returns width and height as strings; Integer.valueOf throws on non-numeric
     * text. Only the height drives the options, and it is kept as originalResolution for the ratio
     * in the size estimate.
     */
    private void showVideoHeightAndWidth() {
        duration = fileFormatExtractor.getFileDuration();
        String[] data = this.fileFormatExtractor.getVideoResolution();
        int width = Integer.valueOf(data[0]);
        int height = Integer.valueOf(data[1]);
        setupResolutionSelector(getAvailableResolutionOption(height));
        originalResolution = String.valueOf(height);
    }

    /**
     * Runs a direct single-file conversion. Without a media path it only shows a toast.
     */
    private void startConversion(String finalFileName) {
        super.enableNativeAd(false);
        if (MusicPlayerModule.mediaPath != null) {
            isSubscribedUser();
            File inputFile = new File(MusicPlayerModule.mediaPath);
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                    finalFileName, "." + selectedOutputFormat);
            if (audioBitrate == null) {
                audioBitrate = String.valueOf(originalAudioBitrate);
            }

            getProcessingFactory();
            currentProcessor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.
                    VIDEO_CONVERTER);

            // With no extractor the source audio bitrate is taken as 128. The scaled value is
            // truncated by the int cast, so 128 at 70% gives 89.6 and becomes 89.
            originalAudioBitrate = fileFormatExtractor != null ? fileFormatExtractor.getAudioBitRate() : 128;

            audioBitrate = "" + (int) (originalAudioBitrate *
                    (audioBitrateSeekBar.getProgress() * 1.0 / 100));

            // Same codec choice as addFileToBatch, based on newUser().
            Codec c;
            if (newUser()) {
                Log.d("VideoPlayer", "addFileToBatch: new user");
                c=Codec.RECOMMENDED;
            } else {
                Log.d("VideoPlayer", "addFileToBatch: old user");
                c=Codec.FAST;
            }
            Codec codec = c;
            try {
                processingInfo = new ProcessingInfo(inputFile.getAbsolutePath(), outputFile,
                        String.valueOf(originalAudioBitrate), audioBitrate,
                        null, originalResolution, selectedOutputResolution,
                        encodingType, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                        duration,
                        fileFormatExtractor.getInfoMsg(),
                        conversionSpeed,
                        videoBitrateSeekBar.getProgress(),
                        audioBitrateSeekBar.getProgress(), false, highQualityCheckBox.isChecked(),codec,codec, 4);

                // Only compressSwitch overrides the type here; otherwise the encodingType field is
                // kept as the listeners left it.
                if (compressSwitch != null && compressSwitch.isChecked()) {
                    processingInfo.setEncodingType(EncodingType.COMPRESS);
                    if (highQualityCheckBox.isChecked()) {
                        processingInfo.setEncodingType(EncodingType.HIGH_QUALITY_COMPRESS);
                    }
                }
                // A negative video bitrate from the probe turns plain COMPRESS back into CONVERT,
                // while HIGH_QUALITY_COMPRESS is kept. Without an extractor a fixed 1000 is
                // recorded as the original video bitrate.
                if (fileFormatExtractor != null) {
                    processingInfo.setOriginalVideoBitrate(fileFormatExtractor.getVideoBitrate());
                    if (fileFormatExtractor.getVideoBitrate() < 0 &&
                            processingInfo.getEncodingType() != EncodingType.HIGH_QUALITY_COMPRESS) {
                        processingInfo.setEncodingType(EncodingType.CONVERT);
                    }
                } else {
                    processingInfo.setOriginalVideoBitrate(1000);
                }
                processingInfo.setAudioencodeType(ProcessingInfo.StreamOperationType.DEFAULT_STREAM);
                processingInfo.setSubTitleencodeType(ProcessingInfo.StreamOperationType.NO_STREAM);
                currentProcessor.process(processingInfo);
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError exception) {
                if (!isFinishing()) {
                    showErrorDialog(getString(R.string.try_again_msg_on_fail));
                }
            }
        } else {
            showToast(getString(R.string.please_select_file));
        }
    }

    /**
     * Writes the estimate with two decimals in US locale, so 15.93 shows as "15.93 MB". With no
     * format selected the text is left unchanged.
     */
    private void updateOutputFileSize(double outputSize) {
        if (selectedOutputFormat != null && ArrayUtils.contains(sizeCalculableFormats, selectedOutputFormat.toLowerCase())) {
            outputFileSize.setTextSize(24);
            outputFileSize.setText(String.format(Locale.US, "%.2f MB", outputSize));
        } else if (selectedOutputFormat != null) {
            outputFileSize.setTextSize(16);
            outputFileSize.setText(getString(R.string.unavailable));
        }
    }

    /**
     * Preselects the source file's own extension in the format spinner. pos counts indices in
     * supportedFormats, so this relies on the spinner having the same order. If several entries
     * match case-insensitively, the last one wins.
     */
    private void updateOutputFormat() {
        int pos = 0;

        String outputFormat = getFormatFromPath(MusicPlayerModule.mediaPath);
        if (outputFormat == null)
            return;

        for (String format : supportedFormats) {
            if (format.equalsIgnoreCase(outputFormat) && pos != -1) {
                if (formatSpinner != null && formatSpinner.getAdapter() != null && formatSpinner.getCount() >= pos)
                    formatSpinner.setSelection(pos);
            }
            pos++;
        }
    }

    /**
     * Estimates output size from the probe data. Example: video 2000, audio 128, source 1080,
     * target 720, video 70%, audio 100%, duration 120000. The ratio is 720/1080, about 0.667;
     * video becomes ceil(933.3) = 934 and audio 128, for a total of 1062. 1062 × 2.0 × 0.0075
     * gives 15.93.
     */
    @Override
    protected void refreshOutputSizeEstimate() {
        if (fileFormatExtractor == null)
            return;

        // Removes a trailing "P" left from a raw option, so "720P" becomes "720" before the
        // parseInt below.
        if (selectedOutputResolution != null && selectedOutputResolution.contains("P")) {
            selectedOutputResolution = selectedOutputResolution.substring(0, selectedOutputResolution.lastIndexOf("P"));
        }
        int audioBR = audioBitrateSeekBar.getProgress();
        // A file without audio adds nothing for audio, whatever the seek bar shows.
        if (!fileFormatExtractor.hasAudio()) {
            audioBR = 0;
        }

        videoBitrate = fileFormatExtractor.getVideoBitrate();

        double resolutionRatio = 1.;
        // The ratio applies only when both heights are numbers and differ. It is capped at 1.0, so
        // a larger target never raises the estimate.
        if (originalResolution != null && selectedOutputResolution != null) {
            if (!originalResolution.equalsIgnoreCase(selectedOutputResolution)
                    && !originalResolution.equals("Original")
                    && !selectedOutputResolution.equals("Original")) {
                resolutionRatio = Math.min(1.0, (double) Integer.parseInt(selectedOutputResolution.trim()) / Integer.parseInt(originalResolution.trim()));
            }
        }

        videoBitrate = (int) Math.ceil(videoBitrate * resolutionRatio * (videoBitrateSeekBar.getProgress() / 100.0));

        // Without a duration no size can be computed, so an error text is shown instead.
        if (duration == null) {
            outputFileSize.setTextSize(13);
            outputFileSize.setText(getString(R.string.error_calculating_osize));
            return;
        }

        audioBR = (int) (fileFormatExtractor.getAudioBitRate() * (audioBR / 100.0));
        int bitrateBPS = videoBitrate + audioBR;
        double outputSize = bitrateBPS * (duration / 60000.0) * 0.0075;
        com.draranor.audio_video_manager.utilities.Log.d("debugging", "total bit "+bitrateBPS+" Audio bit " + audioBR + " VideoBitrate " + videoBitrate + " duration " + duration);
        com.draranor.audio_video_manager.utilities.Log.d("debugging", "output size "+outputSize);
        updateOutputFileSize(outputSize);
    }

    /**
     * Closes the dialog with false, whereas onMProcessFinished passes true and then reports the
     * saved file.
     */
    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    /**
     * Lists target heights from the largest allowed downward; multi-file lists start with
     * "Original". An odd height is first made even. Height 720 gives 720P…240P. Height 700 gives
     * 700P, 640P…240P, with the source's own height added once before the first smaller preset.
     * Height 200 gives just 200P from the final check. Height 1900 never adds a custom entry.
     */
    public ArrayList<String> getAvailableResolutionOption(int height) {
        int[] resolutions = new int[]{240, 320, 360, 480, 640, 720, 960, 1080};
        ArrayList<String> availableResolutions = new ArrayList<>();

        if (getSelectedMediaFiles().size() > 1) {
            availableResolutions.add("Original");
        }

        boolean needCompression = false;

        if (!(height % 2 == 0)) {
            height -= 1;
        }

        for (int i = resolutions.length - 1; i >= 0; i--) {
            if (resolutions[i] > height) {
                continue;
            } else if (resolutions[i] != height) {
                if (!needCompression && height != 1900) {
                    availableResolutions.add(String.valueOf(height) + "P");
                    needCompression = true;
                }
            } else {
                needCompression = true;
            }
            availableResolutions.add(resolutions[i] + "P");
        }

        if (!needCompression && height != 1900) {
            availableResolutions.add(String.valueOf(height) + "P");
        }

        return availableResolutions;
    }

    /**
     * differFormat is true only for plain CONVERT to a format outside flv, mpeg, vob, mts, mpg and
     * wmv; it is passed on to the controller dialog with the chosen name and extension.
     */
    @Override
    public void onConvertVideo() {
        boolean differFormat = encodingType == EncodingType.CONVERT
                && !selectedOutputFormat.equalsIgnoreCase("flv")
                && !selectedOutputFormat.equalsIgnoreCase("mpeg")
                && !selectedOutputFormat.equalsIgnoreCase("vob")
                && !selectedOutputFormat.equalsIgnoreCase("mts")
                && !selectedOutputFormat.equalsIgnoreCase("mpg")
                && !selectedOutputFormat.equalsIgnoreCase("wmv");
        showVideoController(selectedFileName, "." + selectedOutputFormat,
                ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, -1, differFormat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_converter);
        super.setUpView();
        initView();
    }

    @Override
    public void onMProcessFinished() {
        super.dismissProgressDialog(true);
        super.onFileSaved();
    }

    @Override
    public void onMaxTimeDefaultSpeedUsed() {
        super.onMaxTimeDefaultSpeedUsed();
    }


    @Override
    public void onOptionSelected(String speed, String resolution, String fileName, boolean toAll, boolean addToBatch) {
            conversionSpeed = speed;
            // addToBatch is true for the dialog's Start now. A direct conversion runs only then, and
            // only when the selection plus the existing batch holds exactly one file. Every other
            // case, Add to queue included, goes through the batch.
            if (!addToBatch || (getSelectedMediaFiles().size() + BatchProcessor.getInstance().getBatchSize()) > 1) {
                addFilesToBatch(speed, resolution, fileName, toAll, addToBatch);
            } else {
                // With toAll the current file's own name is used, otherwise the name typed in the
                // dialog; either is then made unique by getNextAvailableFileName.
                String finalFileName = getNextAvailableFileName(toAll ? selectedFileName : fileName, "." + selectedOutputFormat,
                        ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
                startConversion(finalFileName);
            }

    }

    @Override
    public void onProSpeedSelection() {
        super.onProSpeedSelection();
    }

    /**
     * Checked on every resume, so the pro badge is hidden as soon as the user counts as subscribed
     * when the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (User.type == User.Type.SUBSCRIBED) {
            findViewById(R.id.highQualityCheckboxPro).setVisibility(View.GONE);
        }
    }

    /**
     * Reports savings only when the encodingType field is COMPRESS and the output is smaller. For
     * example, 50,000,000 bytes in and 30,000,000 out passes 20,000,000 to Utilities.getFileSize.
     */
    @Override
    public void publishResult() {
        if (encodingType == EncodingType.COMPRESS) {
            long inputFileSize = getFileSize(MusicPlayerModule.mediaPath);
            long outputFileSize = getFileSize(outputFile);
            if (outputFileSize < inputFileSize) {
                super.publishCompressionResult(
                        Utilities.getFileSize(
                                inputFileSize - outputFileSize));
            }
        }
    }

    /**
     * Installs the options and keeps selectedOutputResolution as a bare height: "720P" becomes
     * "720", while "Original" is kept as is.
     */
    public void setupResolutionSelector(ArrayList<String> resolutionOptions) {
        ArrayAdapter<String> formatsAdapter = new ArrayAdapter<String>(this, R.layout.single_textview_saveoption, resolutionOptions);

        resolutionSelector.setAdapter(formatsAdapter);
        resolutionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedOutputResolution = resolutionOptions.get(position);
                if (!selectedOutputResolution.equalsIgnoreCase("Original"))
                    selectedOutputResolution = selectedOutputResolution.substring(0, selectedOutputResolution.lastIndexOf('P'));

                refreshOutputSizeEstimate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the last option is used, which is the smallest height in
                // the list.
                selectedOutputResolution = resolutionOptions.get(resolutionOptions.size() - 1);
                if (!selectedOutputResolution.equalsIgnoreCase("Original"))
                    selectedOutputResolution = selectedOutputResolution.substring(0, selectedOutputResolution.lastIndexOf('P'));

            }
        });

        // Allows 50dp per option up to 200dp, so 3 options give 150dp and 9 give 200dp; the
        // negated height is passed as the last argument.
        int popUpHeightPixel = Math.min(Utilities.dpToPx(resolutionOptions.size() * 50), Utilities.dpToPx(200));
        super.customizeSpinnerPopup(resolutionSelector, null, popUpHeightPixel, -1*popUpHeightPixel);
    }

    @Override
    public void showAdOnDialog() {

    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void startProcessing(String finalFileName) {
        startConversion(finalFileName);
    }

    @Override
    public void updateMProcessingState(ProcessingStatus processingStatus) {
        // Keeps the latest status in the inherited processingStatus field.
        this.processingStatus = processingStatus;
    }

    @Override
    public void updateMWorkProgress(int work, String speed, String timeRemaining) {
        super.updateProgress(work, speed, timeRemaining);
    }

}
