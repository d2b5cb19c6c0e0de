/*
 * Lets the user choose a time range of the current media with a two-thumb slider or time pickers,
 * then either keep only that range (cut) or remove it (trim), and later save the result.
 * currentProcess is the shared state that steers everything. It picks output paths and the
 * duration handed to the processor in startConversion, how updateProgress scales progress, whether
 * dismissProgressDialog may close, and what onFileSaved does next. A trim counts two completions
 * through onFileSaved and then merges the two temp files into savingFilePath. A
 * FileFormatExtractor supplies the duration used for slider ticks, and an AsyncTask builds the
 * thumbnail strip off the main thread.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.waynell.videorangeslider.RangeSlider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class VideoCutterActivity extends VideoSharedMethod implements VideoControllerDialog.Listener {
    private Switch videoTrimmerSwitch;
    private Switch fastCutSwitch;
    /**
     * Highest combined progress shown so far in the trim and merge steps, so the bar never moves
     * backwards.
     */
    private float maxProgress;
    private boolean isFastModeEnabled;
    private boolean trimVideo;
    private RangeSlider videoRangeSelector;
    private boolean shownOnce;
    private LinearLayout thumbnailsContainer;
    private String audioBitrate;
    /**
     * Selected range bounds in milliseconds; the slider works in whole seconds and these are its
     * indices times 1000.
     */
    private int startTime, endTime;
    private RangeSlider.OnRangeChangeListener listener;
    private TextView sStartView, sEndView;
    private ImageButton cutVideoBtn, saveVideoBtn;
    /**
     * Progress already earned by finished trim steps, 33 per success, used as the base for the
     * next step's share.
     */
    private float total;
    private int counter;
    /**
     * Final destination of a trim; the processor first writes to temp paths and only the merge
     * writes here.
     */
    private String savingFilePath;
    /**
     * Counts processor completions while trimming; the merge starts when it reaches 2.
     */
    private int success_counter;
    private String conversionSpeed;
    private ProcessingState.State currentProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must exist before initView binds them, and setDuration, reached
        // through getFileInformation, writes into the slider and time labels.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cutter);
        setUpView();
        initView();
        loadThumbnails();
        getFileInformation();
    }

    private void deletePreviousFile() {
        // Only files whose path contains the temp directory are deleted, so a source file the user
        // opened is not removed.
        if (MusicPlayerModule.mediaPath.contains(MetaData.TEMP_DIR.toString())) {
            FileHandler.deleteFile(MusicPlayerModule.mediaPath);
        }
    }

    private long getExtractedDuration() {
        // Prefers the duration measured by the extractor and falls back to the inherited
        // getFileDuration before the extractor exists.
        if (fileFormatExtractor != null)
            return fileFormatExtractor.getFileDuration();
        return getFileDuration();
    }

    private void getFileInformation() {

        // The extractor runs asynchronously; on failure setDuration still runs, so the slider and
        // labels get the fallback duration.
        fileFormatExtractor = new FileFormatExtractor(VideoCutterActivity.this,
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String response) {
                        super.onFailure(response);
                        setDuration();
                    }
                });
        fileFormatExtractor.process(new ProcessingInfo(MusicPlayerModule.mediaPath, getFileDuration()));
    }

    /**
     * Tries up to 10 positions 1000 apart, from start on, until one yields a sync frame. It
     * stops early once start reaches duration, and returns a size by size scaled copy or null when
     * every attempt fails.
     */
    private Bitmap getNextFrame(MediaMetadataRetriever retriever, long start, int size, long duration) {
        int index = 0;
        do {
            Bitmap bitmap = retriever.getFrameAtTime(start, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap != null)
                return Bitmap.createScaledBitmap(bitmap, size, size, false);
            index++;
            start += 1000;
        } while (index < 10 && start < duration);

        return null;
    }

    private String getOutputFilePath(String s, boolean temp) {
        return FileHandler.getSavedFilePath(temp ? ProcessorsFactory.ProcessorType.TEMP : ProcessorsFactory.ProcessorType.VIDEO_CUTTER, s, getOutputFormat());
    }

    private Processor getProcessor() {
        if (processorsFactory == null) {
            processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
        }
        return processorsFactory.getProcessor(getProcessorType());
    }

    private ProcessorsFactory.ProcessorType getProcessorType() {
        return ProcessorsFactory.ProcessorType.VIDEO_CUTTER;
    }

    private String getTimeStamp(long startTime1) {
        // Splits milliseconds into hours, minutes within the hour and seconds within the minute;
        // for example 3725000 becomes 01:02:05.
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(startTime1),
                TimeUnit.MILLISECONDS.toMinutes(startTime1) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(startTime1)),
                TimeUnit.MILLISECONDS.toSeconds(startTime1) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime1))
        );
    }

    /**
     * The two temp paths the merge step reads. onFileSaved also deletes them after a save, cut or
     * merge finishes.
     */
    private ArrayList<String> getTrimmedFileList() {
        ArrayList<String> stringArrayList = new ArrayList<>();
        stringArrayList.add(getOutputFilePath("video_trimmer_1", true));
        stringArrayList.add(getOutputFilePath("video_trimmer_2", true));
        return stringArrayList;
    }

    private void initView() {

        findViewById(R.id.time_picker).setVisibility(View.VISIBLE);
        findViewById(R.id.range_selector).setVisibility(View.VISIBLE);
        sStartView = findViewById(R.id.start_time);
        sEndView = findViewById(R.id.end_time);
        sStartView.setOnClickListener(this);
        sEndView.setOnClickListener(this);
        videoRangeSelector = findViewById(R.id.range_slider);
        thumbnailsContainer = findViewById(R.id.thumbnailsContainer);
        cutVideoBtn = findViewById(R.id.cut_video_btn);
        saveVideoBtn = findViewById(R.id.save_btn);
        cutVideoBtn.setOnClickListener(this);
        saveVideoBtn.setOnClickListener(this);
        videoTrimmerSwitch = findViewById(R.id.video_trimmer_switch);
        videoTrimmerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trimVideo = isChecked;
            }
        });

        fastCutSwitch = findViewById(R.id.fast_cut_switch);
        fastCutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isFastModeEnabled = isChecked;
                if (isFastModeEnabled && SharedPref.getVideoFastModeDialogShowStatus(VideoCutterActivity.this))
                    Utilities.showVideoFastCutWarningDialog(VideoCutterActivity.this);
            }
        });

        // Slider indices are whole seconds. The player seeks to whichever thumb moved, checking
        // start first, before the stored bounds are overwritten with the new values.
        videoRangeSelector.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider rangeSlider, int i, int j) {

                if (player!=null) {
                    if (startTime != (i * 1000)) {
                        player.seekTo(i * 1000);
                    } else if (endTime != (j * 1000)) {
                        player.seekTo(j * 1000);
                    }
                }

                startTime = i * 1000;
                endTime = j * 1000;
                sStartView.setText(getTimeStamp(startTime));
                sEndView.setText(getTimeStamp(endTime));
            }

            @Override
            public void onStartTrackingTouch(RangeSlider rangeSlider) {

            }

            @Override
            public void onStopTrackingTouch(RangeSlider rangeSlider) {
                // After a drag ends, playback is parked at the range start so a preview begins
                // from the selection.
                seekPlayerTo(startTime);
            }
        });
    }

    private void loadThumbnails() {
        new LoaderTask(this).execute(MusicPlayerModule.mediaPath);
    }

    private void mergeFiles() {
        // processorsFactory was already created by getProcessor during the trim steps, so the
        // merger comes from the same factory and reports to the same handler.
        currentProcessor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.FILE_MERGER);
        outputFile = savingFilePath;
        currentProcessor.process(new ProcessingInfo(getTrimmedFileList(), outputFile));
    }

    private void onSaveVideo() {
        // Saving only makes sense once a result exists in the temp directory; otherwise the user
        // gets a toast.
        if (!MusicPlayerModule.mediaPath.contains(MetaData.TEMP_DIR.toString())) {
            showToast(getResources().getString(R.string.no_file_to_save));
            return;
        }
        try {
            // 46 is the character code of '.', so this strips the extension. With no dot,
            // lastIndexOf returns -1, substring throws, and the catch uses the whole name.
            pickFileName(selectedFileName.substring(0, selectedFileName.lastIndexOf(46)), getOutputFormat(), ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        } catch (Exception e) {
            pickFileName(selectedFileName, getOutputFormat(), ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        }

    }

    private void populateThumbnailsContainer(LongSparseArray<Bitmap> list) {

        // Each thumbnail is a square whose side is the container's height.
        int px = thumbnailsContainer.getHeight();

        try {
            thumbnailsContainer.removeAllViews();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (list != null) {
            // Keys run from 1 to size because LoaderTask stores frames under those same keys.
            for (int i = 1; i <= list.size(); i++) {
                Bitmap bitmap = list.get(i);
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(px, px));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageBitmap(bitmap);
                thumbnailsContainer.addView(imageView);
            }

        }
    }

    /**
     * Runs on every click: it clears the trim progress bookkeeping and returns the state to IDEAL
     * before the clicked action sets a new one.
     */
    private void resetCounters() {
        success_counter = 0;
        total = 0;
        maxProgress = 0;
        currentProcess = ProcessingState.State.IDEAL;
        duration = getExtractedDuration();
    }

    private void resetPlayerAndUI() {
        // Makes the last output the current media, then reloads the player, the file information
        // and the thumbnails from it.
        MusicPlayerModule.mediaPath = outputFile;
        resetPlayer(MusicPlayerModule.mediaPath);
        getFileInformation();
        loadThumbnails();
    }

    private void seekPlayerTo(long startTime1) {
        if (player != null) {
            player.seekTo(startTime1);
        }
    }

    private void startConversion(String s) {
        if (MusicPlayerModule.mediaPath != null) {
            isSubscribedUser();
            // Save and cut write straight to the user-visible location. A trim keeps the real name
            // in savingFilePath and sends its pieces to temp paths built from the fixed prefix
            // video_trimmer_.
            if (currentProcess == ProcessingState.State.SAVING_FILE || currentProcess == ProcessingState.State.CUTTING_FILE) {
                outputFile = getOutputFilePath(s, false);
            } else {
                if (currentProcess == ProcessingState.State.TRIMMING_FILE) {
                    savingFilePath = getOutputFilePath(s, false);
                    s = "video_trimmer_";
                }
                outputFile = getOutputFilePath(s, true);
            }

            getProcessingFactory();
            currentProcessor = getProcessor();

            String startTimeStr = String.valueOf(startTime);
            String durationStr = String.valueOf(endTime - startTime);
            String endTimeStr = String.valueOf(endTime);

            try {

                // Duration is the length of the output. Save uses the whole file and cut uses the
                // span; trim uses the file minus the span. For a 60000 ms file with range 10000 to
                // 20000, a cut gets 10000 and a trim gets 50000.
                if (currentProcess == ProcessingState.State.SAVING_FILE) {
                    duration = getExtractedDuration();
                } else if (currentProcess == ProcessingState.State.CUTTING_FILE) {
                    super.enableNativeAd(false);
                    duration = Long.parseLong(String.valueOf(endTime - startTime));
                } else {
                    duration = Long.parseLong(String.valueOf(endTime - startTime));
                    duration = getExtractedDuration() - duration;
                }

                // In trim mode the override of showProgressDialog is a no-op, so the base dialog
                // is opened here directly, once for the whole multi-step trim.
                if (trimVideo) {
                    super.showProgressDialog();
                }

                currentProcessor.process(new ProcessingInfo(MusicPlayerModule.mediaPath,
                        outputFile, startTimeStr, durationStr, endTimeStr,
                        getExtractedDuration(), currentProcess, fileFormatExtractor.getInfoMsg(), isFastModeEnabled,
                        String.valueOf(fileFormatExtractor.getAudioBitRate()),audioBitrate, conversionSpeed));
            } catch (NoClassDefFoundError | UnsatisfiedLinkError | Exception e) {
                if (!isFinishing())
                    showErrorDialog(getResources().getString(R.string.error_opening_file));
            }
        } else {
            showToast(getString(R.string.please_select_file));
        }
    }

    @Override
    public void dismissProgressDialog(boolean trigger) {
        // While a multi-step job is still running (state not IDEAL), triggered dismissals are
        // ignored so the dialog stays up between the trim and merge steps.
        if (trigger && currentProcess != ProcessingState.State.IDEAL)
            return;
        super.dismissProgressDialog(trigger);
    }

    @Override
    public String getOutputFormat() {
        try {
            // Returns the extension including its dot. A path with no dot makes substring throw,
            // and a null path throws too, so both fall back to .mp4.
            return MusicPlayerModule.mediaPath.substring(MusicPlayerModule.mediaPath.lastIndexOf('.'), MusicPlayerModule.mediaPath.length());
        } catch (Exception e) {
            return ".mp4";
        }
    }

    @Override
    public void onBackPressed() {
        // Temporary output is discarded when leaving, so unsaved cuts do not remain on disk.
        FileHandler.deleteTemporaryFile();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Every click pauses playback and resets counters first, including the time-label clicks,
        // which then open the picker.
        pausePlayer();
        resetCounters();
        switch (view.getId()) {
            case R.id.save_btn:
                currentProcess = ProcessingState.State.SAVING_FILE;
                onSaveVideo();
                break;
            case R.id.cut_video_btn:
                currentProcess = trimVideo ? ProcessingState.State.TRIMMING_FILE : ProcessingState.State.CUTTING_FILE;
                onConvertVideo();
                break;
            case R.id.start_time:
                showTimePickerDialog(this, startTime, endTime, duration, true);
                break;
            case R.id.end_time:
                showTimePickerDialog(this, startTime, endTime, duration, false);
                break;
        }
    }

    @Override
    public void onConvertVideo() {

        // A selection of exactly the whole file matches the state setDuration leaves behind, so it
        // counts as no selection.
        if (startTime == 0 && endTime == getExtractedDuration()) {
            showToast(getResources().getString(R.string.invalid_start_end_msg));
        } else if (trimVideo || endTime - startTime >= TimeUnit.SECONDS.toMillis(1)) {
            if (!trimVideo || (startTime >= TimeUnit.SECONDS.toMillis(1) && (getExtractedDuration() - endTime) >= TimeUnit.SECONDS.toMillis(1))) {
                shownOnce = false;
                if (isFastModeEnabled) {
                    // Fast mode skips the options dialog and goes straight to naming, using the
                    // lowercase enum name as the base name.
                    String baseName = ProcessorsFactory.ProcessorType.VIDEO_CUTTER.name().toLowerCase();
                    try {
                        pickFileName(baseName, getOutputFormat(), ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
                    } catch (Exception e) {
                        pickFileName(baseName, getOutputFormat(), ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
                    }
                } else {
                    selectedOutputFormat = getOutputFormat();
                    selectedOutputFormat = selectedOutputFormat.replace(".", "");
                    // The flag is false for flv, mpeg, vob, mts and wmv and true for every other
                    // extension, and is passed on to the options dialog.
                    boolean flag = !selectedOutputFormat.equalsIgnoreCase("flv") &&
                            !selectedOutputFormat.equalsIgnoreCase("mpeg") &&
                            !selectedOutputFormat.equalsIgnoreCase("vob") &&
                            !selectedOutputFormat.equalsIgnoreCase("mts") &&
                            !selectedOutputFormat.equalsIgnoreCase("wmv");
                    showVideoController(selectedFileName, "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_CUTTER, fileFormatExtractor.getAudioBitRate(), flag);
                }
            } else {
                showToast(getResources().getString(R.string.low_duration_msg));
            }
        } else {
            showToast(getResources().getString(R.string.low_cut_duration_msg));
        }
    }

    @Override
    public void onFailToPlayFile() {
        super.onFailToPlayFile();
        super.showErrorMessage(getString(R.string.vc_player_error_msg));
        if (fileFormatExtractor != null)
            setTotalDurationText(Integer.parseInt(String.valueOf(fileFormatExtractor.getFileDuration())));
        super.setPlayButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outputFile = MusicPlayerModule.mediaPath;
                playOutputFile();
            }
        });
    }

    @Override
    public void onFileSaved() {
        // This callback fires once per processor completion, and the state decides what happens
        // next. Save and cut finish at once, a trim waits for two completions and then starts the
        // merge, and the merge finishes the job.
        switch (currentProcess) {
            case SAVING_FILE:
            case CUTTING_FILE:
                super.onFileSaved();
                currentProcess = ProcessingState.State.IDEAL;
                Utilities.deleteFiles(getTrimmedFileList());
                duration = getExtractedDuration();
                break;
            case TRIMMING_FILE:
                // Evaluates to 33, so after both trim steps total is 66 and the merge fills the
                // last third.
                total = total + ((33 / 100f) * 100);
                success_counter++;
                if (success_counter == 2) {
                    currentProcess = ProcessingState.State.MERGING_FILES;
                    super.enableNativeAd(true);
                    mergeFiles();
                }
                break;
            case MERGING_FILES:
                super.onFileSaved();
                currentProcess = ProcessingState.State.IDEAL;
                Utilities.deleteFiles(getTrimmedFileList());
                duration = getExtractedDuration();
                break;


        }
    }

    @Override
    public void onMaxTimeDefaultSpeedUsed() {
        super.onMaxTimeDefaultSpeedUsed();
    }

    @Override
    public void onOptionSelected(String conversionSpeed, String audioBitrate, String userDefinedFileName, boolean isAutoSaveFile, boolean isCompressed) {
        // Stored here because startConversion passes them to the processor. The file name is made
        // unique for this extension before converting.
        this.audioBitrate = audioBitrate;
        this.conversionSpeed = conversionSpeed;
        String finalFileName = isAutoSaveFile ? selectedFileName : userDefinedFileName;
        finalFileName = getNextAvailableFileName(finalFileName, '.' + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        startConversion(finalFileName);
    }

    @Override
    public void onPlayFinished() {
        super.onPlayFinished();
        pausePlayer();
        seekPlayerTo(startTime);
    }

    @Override
    public void onPlayerProgressChanged(int seconds) {
        super.onPlayerProgressChanged(seconds);
        // Reaching endTime pauses playback and returns to startTime, so previews loop within the
        // selection.
        if (endTime != 0 && seconds >= endTime) {
            pausePlayer();
            seekPlayerTo(startTime);
        }
    }

    @Override
    public void onProSpeedSelection() {
        super.onProSpeedSelection();
    }

    @Override
    public void onProcessFailed() {
        super.onProcessFailed();
        // Cancelling and then resetting counters returns the state to IDEAL, which lets later
        // triggered dismissals of the progress dialog through.
        super.cancelConversion();
        resetCounters();
    }

    @Override
    public void onProcessingStart() {
        super.onProcessingStart();
        // The seek message appears at most once per conversion; onConvertVideo clears shownOnce
        // before each new job.
        if (!shownOnce) {
            shownOnce = true;
            showVideoSeekMessage();
        }
    }

    @Override
    public void setDuration() {
        duration = getExtractedDuration();
        try {
            // One slider tick per whole second of the file. If setting it throws, playback is
            // paused and a duration-too-low error is shown instead.
            videoRangeSelector.setTickCount((int) getExtractedDuration() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            pausePlayer();
            showErrorDialog(getResources().getString(R.string.file_duration_is_too_low));
        }
        // The range resets to the whole file, which is the selection onConvertVideo rejects as
        // unchanged.
        startTime = 0;
        endTime = (int) getExtractedDuration();
        sStartView.setText(getTimeStamp(startTime));
        sEndView.setText(getTimeStamp(endTime));
    }

    @Override
    public void showProgressDialog() {
        // Suppressed while trimming, because startConversion opens the dialog itself for the whole
        // trim.
        if (!trimVideo)
            super.showProgressDialog();
    }

    @Override
    public void startProcessing(String fileName) {
        startConversion(fileName);
    }

    @Override
    public void updateProgress(int progress, String speed, String text) {
        // Trim and merge steps each map their 0 to 100 into a third of the overall bar. With one
        // trim done (total 33) and the step at 50, that gives 33 + 16.5, shown as 49.
        switch (currentProcess) {
            case MERGING_FILES:
            case TRIMMING_FILE:
                // each step covers a third of the overall progress; never let it go backwards
                float current = total + progress / 100f * 33;
                progress = (int) current;
                maxProgress = Math.max(maxProgress, progress);
                progress = (int) maxProgress;
                break;

        }
        super.updateProgress(progress, speed, text);
    }

    @Override
    public void updateSelectedTime(long l, boolean startTimeChange) {
        // The picked value must fit in an int; parsing its decimal string rejects larger values
        // with NumberFormatException.
        int timeMilli = Integer.parseInt(String.valueOf(l));
        if (startTimeChange) {
            startTime = timeMilli;
            // The slider takes whole-second indices, so the millisecond value is divided by 1000
            // and any fraction is dropped from the thumb position.
            videoRangeSelector.setRangeIndex(startTime / 1000, endTime / 1000);
        } else {
            endTime = timeMilli;
            videoRangeSelector.setRangeIndex(startTime / 1000, endTime / 1000);
        }
        seekPlayerTo(startTime);
    }

    /**
     * Builds the thumbnail strip off the main thread and hands the frames to
     * populateThumbnailsContainer on completion.
     */
    private class LoaderTask extends AsyncTask<String, Void, LongSparseArray<Bitmap>> {
        private Context context;

        public LoaderTask(Context context) {
            this.context = context;
        }

        @Override
        protected LongSparseArray<Bitmap> doInBackground(String... strings) {
            LongSparseArray<Bitmap> result = new LongSparseArray<>();
            String path = strings[0];
            float px = Utilities.dpToPx(50);

            DisplayMetrics dm = new DisplayMetrics();
            VideoCutterActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The thumbnail count fills the screen width with 50 dp squares. At 1080 px wide and
            // 150 px per 50 dp that is ceil(7.2), so 8.
            int size = (int) Math.ceil(dm.widthPixels / px);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration;
            try {
                retriever.setDataSource(context, Uri.parse(path));
                String metadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata duration is in milliseconds; multiplying by 1000 gives the
                // microseconds that getFrameAtTime expects.
                duration = Integer.parseInt(metadata) * 1000L;
            } catch (Exception e) {
                e.printStackTrace();
                // The picker's duration is in milliseconds too.
                duration = getFileDuration() * 1000L;
            }
            // Frames are sampled at part, 2*part, up to size*part. Each position snaps to the
            // closest sync frame, and a failed position is skipped without stopping the loop.
            long part = duration / size;
            for (int i = 1; i <= size; i++) {
                try {
                    long start = i * part;
                    result.put(i, getNextFrame(retriever, start, (int) px, duration));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The retriever is released after all frames are read; the bitmaps returned are scaled
            // copies.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(LongSparseArray<Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            populateThumbnailsContainer(bitmaps);
        }
    }
}
