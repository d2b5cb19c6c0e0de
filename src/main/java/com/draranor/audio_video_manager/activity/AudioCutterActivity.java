/*
 * Cuts the picked audio file: the player, a range slider over the file in whole seconds with the
 * start and end times, and the cut button, which asks for the output name and keeps the range.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.waynell.videorangeslider.RangeSlider;

/**
 * Relies on MusicPlayerModule for the player, mediaPath, getFileDuration, pickFileName and the
 * response handler; it overrides setDuration so the slider and range reset to the whole file.
 */
public class AudioCutterActivity extends MusicPlayerModule {
    private RangeSlider rangeSlider;
    private TextView startView, endView;
    private long startTime, endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cutter);
        setUpToolbar(getIntent().getStringExtra("name"));
        setupPlayerViews();
        startView = findViewById(R.id.start_time);
        endView = findViewById(R.id.end_time);
        rangeSlider = findViewById(R.id.range_slider);
        rangeSlider.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider view, int left, int right) {
                // The slider works in whole-second ticks, so tick 5 becomes 5000 ms and any range
                // set from the slider lands on a second boundary.
                setRange(left * 1000L, right * 1000L);
            }

            @Override
            public void onStartTrackingTouch(RangeSlider view) {
            }

            @Override
            public void onStopTrackingTouch(RangeSlider view) {
                // Seeks on release rather than on every change, so playback resumes from the new
                // start once the drag ends; the player may not exist yet.
                if (player != null) player.seekTo(startTime);
            }
        });
        findViewById(R.id.cut_audio_btn).setOnClickListener(v -> onCutAudio());
        setDuration();
    }

    private void setRange(long start, long end) {
        startTime = start;
        endTime = end;
        startView.setText(Utils.getTimeFormatStringFromMilliseconds(start));
        endView.setText(Utils.getTimeFormatStringFromMilliseconds(end));
    }

    private String getExtension() {
        // Keeps the dot, e.g. ".mp3", so the result can be passed straight on as the output
        // extension.
        return mediaPath.substring(mediaPath.lastIndexOf('.'));
    }

    private void onCutAudio() {
        pausePlayer();
        // Rejects cuts shorter than one second, e.g. 3000 to 3800 ms, and a range covering the
        // whole file, which would reproduce the input unchanged.
        if (endTime - startTime < 1000) {
            showToast(getString(R.string.low_cut_duration_msg));
        } else if (startTime == 0 && endTime == getFileDuration()) {
            showToast(getString(R.string.invalid_start_end_msg));
        } else {
            pickFileName(ProcessorsFactory.ProcessorType.AUDIO_CUTTER.name().toLowerCase(), getExtension(),
                    ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
        }
    }

    @Override
    public void setDuration() {
        // Ticks are truncated to whole seconds: a 65400 ms file gives 65 ticks, while the stored
        // end time keeps the full 65400 ms until the slider moves.
        rangeSlider.setTickCount((int) (getFileDuration() / 1000));
        rangeSlider.setRangeIndex(0, (int) (getFileDuration() / 1000));
        setRange(0, getFileDuration());
    }

    @Override
    public void startProcessing(String fileName) {
        outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_CUTTER, fileName, getExtension());
        // The shared duration field is set to the cut's length, not the file's, before the
        // processor starts.
        duration = endTime - startTime;
        currentProcessor = new ProcessorsFactory(this, executeBinaryResponseHandler)
                .getProcessor(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
        // Start and end reach the processor as millisecond values in string form.
        currentProcessor.process(new ProcessingInfo(mediaPath, outputFile, String.valueOf(startTime), String.valueOf(endTime)));
    }
}
