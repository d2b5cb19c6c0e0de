/*
 * Base of the video screens: the toolbar and player for one picked file, or the list of several
 * picked files, the output format spinner, the options dialog (name, speed, queue or start now),
 * the time picker of the cutter, and the bridge from the name picker to the batch.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply onConvertVideo and override the empty hooks (refreshOutputSizeEstimate,
 * publishResult, startBatchConversion, convertOrQueue, updateSelectedTime) as they need; this
 * class only wires views and dialogs to them.
 */
public abstract class VideoSharedMethod extends MusicPlayerModule implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * Candidate output formats without the dot; getFormats copies them into a new list, so these
     * arrays are never reordered.
     */
    private static final String[] VIDEO_FORMATS = {"mp4", "mkv", "avi", "mov", "flv", "3gp", "webm", "wmv",
            "mpeg", "mpg", "vob", "mts", "ts", "m4v", "f4v"};
    private static final String[] AUDIO_FORMATS = {"mp3", "aac", "m4a", "wav", "ogg", "flac", "ac3"};
    protected String selectedFileName;
    protected String selectedOutputFormat;
    protected List<String> supportedFormats = new ArrayList<>();
    protected AppCompatSpinner formatSpinner;
    protected EncodingType encodingType;
    protected FileFormatExtractor fileFormatExtractor;
    private String defaultFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedFileName = getIntent().getStringExtra("name");
        // The file duration is read before any layout is set; setDuration may later replace it
        // with the extractor's value.
        duration = getFileDuration();
    }

    /**
     * Sets up what every video screen has, once its layout is set.
     */
    public void setUpView() {
        setUpToolbar(selectedFileName);
        View convertButton = findViewById(R.id.convert_btn);
        if (convertButton != null) convertButton.setOnClickListener(this);
        // The player is built only for zero or one picked file; several files are shown through
        // showSelectedFileList instead.
        if (getSelectedMediaFiles().size() <= 1) setupPlayerViews();
    }

    public abstract void onConvertVideo();

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.convert_btn) onConvertVideo();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    // ---- picked files ----

    public ArrayList<MediaFile> getSelectedMediaFiles() {
        // The picker passes SELECTED_FILES as a serialized ArrayList; a missing extra yields an
        // empty list, so callers never get null.
        ArrayList<MediaFile> files = (ArrayList<MediaFile>) getIntent().getSerializableExtra("SELECTED_FILES");
        return files != null ? files : new ArrayList<>();
    }

    public ArrayList<MediaFile> getSelectedFiles() {
        return getSelectedMediaFiles();
    }

    public void hideMusicPlayer() {
        findViewById(R.id.cutterUi).setVisibility(View.GONE);
    }

    public void showSelectedFileList() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        MRRecyclerAdapter adapter = new MRRecyclerAdapter(this);
        adapter.setFiles(getSelectedMediaFiles());
        recyclerView.setAdapter(adapter);
        // MRRecyclerAdapter implements the drag and swipe callbacks, so reordering or dismissing
        // rows goes straight to it.
        new ItemTouchHelper(new SimpleItemTouchHelperCallback(adapter)).attachToRecyclerView(recyclerView);
    }

    public boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    public ProcessorsFactory getProcessingFactory() {
        // Created on first use and kept in the inherited field, so every job on this screen shares
        // one factory and response handler.
        if (processorsFactory == null) processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
        return processorsFactory;
    }

    @Override
    public void setDuration() {
        // Prefers the extractor's duration once a subclass has set fileFormatExtractor, else falls
        // back to the file's own duration.
        duration = fileFormatExtractor != null ? fileFormatExtractor.getFileDuration() : getFileDuration();
    }

    // ---- output format ----

    public ArrayAdapter<String> getVideoToVideoFormats() {
        return getFormats(VIDEO_FORMATS);
    }

    public ArrayAdapter<String> getVideoToAudioFormats() {
        return getFormats(AUDIO_FORMATS);
    }

    /**
     * The formats, with the default one, when it is among them, first.
     */
    private ArrayAdapter<String> getFormats(String[] formats) {
        // Example: with default "MKV" and the video list, "mkv" is removed from index 1 and
        // reinserted at 0, giving mkv, mp4, avi and so on; a default not in the list leaves the
        // order alone because remove returns false.
        supportedFormats = new ArrayList<>(Arrays.asList(formats));
        // Rebuilding supportedFormats on every call keeps the field matching the adapter made
        // last.
        if (defaultFormat != null && supportedFormats.remove(defaultFormat.toLowerCase(Locale.US))) {
            supportedFormats.add(0, defaultFormat.toLowerCase(Locale.US));
        }
        return new ArrayAdapter<>(this, R.layout.single_textview_saveoption, supportedFormats);
    }

    public void setDefaultFormat(String format) {
        defaultFormat = format;
    }

    public void setupFormatSelector(ArrayAdapter<String> adapter) {
        formatSpinner = findViewById(R.id.format_selector);
        formatSpinner.setAdapter(adapter);
        // The first item counts as selected before any spinner callback, so getOutputFormat works
        // even if the user never touches the spinner; the adapter must not be empty.
        selectedOutputFormat = adapter.getItem(0);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedOutputFormat = adapter.getItem(position);
                // Each selection lets the subclass recompute its output size estimate for the new
                // format.
                refreshOutputSizeEstimate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The extension of a path, lower-cased, or null without one.
     */
    public String getFormatFromPath(String path) {
        // Example: "/a/b/Clip.MP4" gives "mp4"; a null path or one with no dot gives null.
        if (path == null || path.lastIndexOf('.') < 0) return null;
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    public String getOutputFormat() {
        // Adds the dot back, so "mp4" becomes ".mp4".
        return "." + selectedOutputFormat;
    }

    public void updateHint(String hint) {
        ((TextView) findViewById(R.id.convert_to_hint)).setText(hint);
    }

    public void updateBtnHint(String hint) {
        ((TextView) findViewById(R.id.convert_btn_hint)).setText(hint);
    }

    protected void refreshOutputSizeEstimate() {
    }

    // ---- after the job ----

    @Override
    public void onFileSaved() {
        // The parent's save handling finishes before the subclass publishes its result.
        super.onFileSaved();
        publishResult();
    }

    public void publishResult() {
    }

    // ---- the name picker's two buttons, under the video screens' names ----

    @Override
    protected void addToBatch(String prefix, boolean useOriginalName) {
        // The name picker's first button starts the batch conversion and the second converts or
        // queues; both pass the prefix and the keep-original-name flag through unchanged.
        startBatchConversion(prefix, useOriginalName);
    }

    @Override
    protected void addToBatchAndOpenList(String prefix, boolean useOriginalName) {
        convertOrQueue(prefix, useOriginalName);
    }

    protected void startBatchConversion(String prefix, boolean useOriginalName) {
    }

    protected void convertOrQueue(String prefix, boolean useOriginalName) {
    }

    // ---- the options dialog ----

    public void showVideoController(String fileName, String extension, ProcessorsFactory.ProcessorType processorType,
                                    int currentAudioBitrate, boolean canShowSpeedOption) {
        Bundle arguments = new Bundle();
        // The suggested name, current audio bitrate, speed flag, format and tool travel under
        // fixed keys that the dialog must use when reading its arguments.
        arguments.putString("AUTO_GENERATED_FILE_NAME", getNextAvailableFileName(fileName, extension, processorType));
        arguments.putInt("CURRENT_AUDIO_BIT_RATE", currentAudioBitrate);
        arguments.putBoolean("CAN_SHOW_SPEED_OPTION", canShowSpeedOption);
        arguments.putString("SELECTED_FORMAT", extension);
        arguments.putSerializable("PROCESSOR_TYPE", processorType);
        VideoControllerDialog dialog = new VideoControllerDialog();
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), "VIDEO_CONTROLLER");
    }

    /**
     * The free default speed has been used up: 4x is for subscribers.
     */
    public void onMaxTimeDefaultSpeedUsed() {
        // Running out of the free speed leads to the same pre-purchase dialog as choosing a
        // subscriber speed.
        onProSpeedSelection();
    }

    public void onProSpeedSelection() {
        // The dialog opens in this screen's content container with the pro speed message.
        Utilities.createAndShowPrePurchaseDialog(this, getContentViewId(), getString(R.string.pro_speed_msg));
    }

    // ---- the cutter's time picker ----

    /**
     * Asks for the start or the end of the range as H:MM:SS.mmm; it must stay inside the file and
     * before the end (after the start).
     */
    public void showTimePickerDialog(Context context, int startMs, int endMs, Long durationMs, boolean isStart) {
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        // The field starts with the current value, e.g. 75250 ms shows as 0:01:15.250.
        editText.setText(formatTime(isStart ? startMs : endMs));
        new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setTitle(isStart ? R.string.start_time : R.string.end_time).setView(editText)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    long time = parseTime(editText.getText().toString());
                    // A null duration leaves the end without an upper bound.
                    long total = durationMs == null ? Long.MAX_VALUE : durationMs;
                    // Example: with start 2000 and end 9000, a start of 9000 is refused because it
                    // must stay below the end, and an end of 2000 because it must exceed the
                    // start; a parse failure gives -1 and fails the first test.
                    boolean valid = time >= 0 && (isStart ? time < endMs : time > startMs && time <= total);
                    if (valid) updateSelectedTime(time, isStart);
                    else showToast(getString(R.string.invalid_start_end_msg));
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private static String formatTime(long ms) {
        // Hours are not wrapped, so 3723004 ms gives 1:02:03.004.
        return String.format(Locale.US, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * "H:MM:SS.mmm", "MM:SS" or "SS.s" in ms; -1 when it is not a time.
     */
    static long parseTime(String text) {
        try {
            // More than three colon parts, or any negative part, is rejected first; the whole
            // text, not the parts, then goes to Utilities.getDuration for the value.
            String[] parts = text.trim().split(":");
            boolean negative = false;
            // Double.parseDouble throws NumberFormatException on a non-numeric part such as
            // "1:xx", which then returns -1.
            for (String part : parts) negative |= Double.parseDouble(part) < 0;
            return parts.length > 3 || negative ? -1 : Utilities.getDuration(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Hook for subclasses; the base class ignores a confirmed time.
     */
    public void updateSelectedTime(long millis, boolean isStart) {
    }
}
