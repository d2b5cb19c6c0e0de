/*
 * Base of the tool screens: runs a job's progress dialog from the ffmpeg callbacks, names output
 * files, queues batch jobs and asks for the output name, and after a saved file registers it,
 * counts it and may ask for a rating.
 */
package com.draranor.audio_video_manager.module;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.BaseActivity;
import com.draranor.audio_video_manager.activity.OutputsActivity;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.usecase.FileNamePickerUseCase;
import com.draranor.audio_video_manager.bugHandling.IssueTracker;
import com.draranor.audio_video_manager.customDialog.ProgressDialog;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.RateUsDialogListener;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.lang.reflect.Field;

public abstract class AlertDialogModule extends BaseActivity implements ProgressDialog.ProgressDialogListener {
    private static final String PROGRESS_DIALOG_TAG = "PROGRESS_DIALOG";
    protected String outputFile;
    /**
     * Expected length of the output in ms; ffmpeg's output time over it is the progress.
     */
    protected Long duration;
    /**
     * IDEAL means no job is running or the last one was canceled or closed after failing; onStart
     * sets PROCESSING, and the job's end sets SUCCESSFUL or FAILED.
     */
    protected ProcessingStatus processingStatus = ProcessingStatus.IDEAL;
    private Handler handler;
    private ProgressDialog progressDialog;
    private boolean nativeAdEnabled;

    /**
     * Handed to ffmpeg runs; its callbacks open the progress dialog, feed it progress and report
     * the result.
     */
    protected ExecuteBinaryResponseHandler executeBinaryResponseHandler = new ExecuteBinaryResponseHandler() {
        @Override
        public void onStart() {
            onProcessingStart();
        }

        @Override
        public void onProgress(String message) {
            // The first token is the output time in ms and an optional second token is shown as
            // the size. A first token of 45000 against a duration of 90000 gives 45000*100/90000 =
            // 50. The result is clamped to 0..100, and with a null or zero duration the percent
            // stays 0 while the time still updates.
            String[] parts = message.split(" ");
            long millis = Long.parseLong(parts[0]);
            long total = duration == null ? 0 : duration;
            int percent = total > 0 ? (int) Math.max(0, Math.min(100, millis * 100 / total)) : 0;
            updateProgress(percent, Utils.getTimeFormatStringFromMilliseconds(millis), parts.length > 1 ? parts[1] : "");
        }

        @Override
        public void onSuccess(String message) {
            // The status is set and the file is registered and counted before the dialog shows
            // success with outputFile.
            processingStatus = ProcessingStatus.SUCCESSFUL;
            onFileSaved();
            dismissProgressDialog(true);
        }

        @Override
        public void onFailure(String message) {
            // A job the user canceled is back to IDEAL and already cleaned up.
            if (processingStatus == ProcessingStatus.IDEAL) return;
            // The dialog shows the failure first; then the partial output is deleted and the
            // message is logged for a bug report.
            processingStatus = ProcessingStatus.FAILED;
            dismissProgressDialog(false);
            onProcessFailed();
            handleProcessFailure(false, message);
        }
    };

    public Handler getHandler() {
        // Created lazily on the main looper, so anything posted to it runs on the UI thread.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public boolean isAdDisabled() {
        // Ads are off for subscribers and after the click monitor flags suspicious clicking.
        return User.type == User.Type.SUBSCRIBED || KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);
    }

    /**
     * With an anchor the popup gets the size as its width and opens beside the spinner by the
     * offset; without one the size is its height and it opens upward by the offset.
     */
    public void customizeSpinnerPopup(AppCompatSpinner spinner, View anchor, int size, int offset) {
        if (anchor != null) {
            spinner.setDropDownWidth(size);
            spinner.setDropDownHorizontalOffset(offset);
            return;
        }
        spinner.setDropDownVerticalOffset(offset);
        // Reflection reaches the spinner's private mPopup to set the height; if the field is
        // missing or is not a ListPopupWindow, the height is left as is and the exception is
        // dropped.
        try {
            Field popup = AppCompatSpinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            Object window = popup.get(spinner);
            if (window instanceof ListPopupWindow) ((ListPopupWindow) window).setHeight(size);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the loaded native ad in the progress dialog, for a user who sees ads.
     */
    public void enableNativeAd(boolean enable) {
        // Stored so that onDialogCreated can apply it to a dialog whose view does not exist yet.
        nativeAdEnabled = enable && !isAdDisabled();
        if (progressDialog != null && progressDialog.getView() != null) {
            progressDialog.setNativeAdHolderVisibility(nativeAdEnabled ? View.VISIBLE : View.GONE);
            if (nativeAdEnabled) {
                try {
                    // A failure to attach the ad is only printed; the dialog carries on without
                    // it.
                    ABNativeAdController.getInstance(this).setProcessingNativeAd(this, (LinearLayout) progressDialog.getNativeAdHolder());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void addMediaEntry(String path) {
        Utilities.addMediaEntry(this, path);
    }

    public boolean hasPendingBatch(Context context) {
        // True while the shared batch queue holds at least one job.
        return BatchProcessor.getInstance().getBatchSize() > 0;
    }

    public void addBatchProcess(BatchProcess process) {
        BatchProcessor.getInstance().addNewBatch(process);
    }

    /**
     * Asks for the output name: start now, or add to the batch queue.
     */
    public void showBatchFileNamePicker(String defaultName) {
        // Both buttons pass the prefix and the keep-original-name choice to the subclass hooks
        // below.
        showFileNamePickerDialog(defaultName, new FileNamePickerUseCase.Listener() {
            @Override
            public void onStartConversionClicked(String prefix, boolean makeSameAsOrigFile) {
                addToBatchAndOpenList(prefix, makeSameAsOrigFile);
            }

            @Override
            public void onAddToBatchBtnClicked(String prefix, boolean makeSameAsOrigFile) {
                addToBatch(prefix, makeSameAsOrigFile);
            }

            @Override
            public void onCancelBtnClicked() {
            }
        });
    }

    /**
     * Does nothing by default; batch screens override it to queue the job.
     */
    protected void addToBatch(String prefix, boolean useOriginalName) {
    }

    protected void addToBatchAndOpenList(String prefix, boolean useOriginalName) {
    }

    /**
     * Asks for the name of a single output, then starts the job with a name no file has yet.
     */
    public void pickFileName(String defaultName, String extension, ProcessorsFactory.ProcessorType processorType) {
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field is prefilled with a name that is already free.
        editText.setText(getNextAvailableFileName(defaultName, extension, processorType));
        new AlertDialog.Builder(this, R.style.MyDialogTheme).setTitle(R.string.set_prefix_name).setView(editText)
                .setPositiveButton(R.string.start_now, (dialog, which) -> {
                    String name = editText.getText().toString().trim();
                    if (name.isEmpty()) {
                        showToast(getString(R.string.file_name_empty));
                    } else if (name.matches(".*[/\\\\?*\":'].*")) {
                        showToast(getString(R.string.invalid_file_name));
                    } else {
                        // The typed name is checked again, so a typed "song" whose output already
                        // exists becomes song_1.
                        startProcessing(getNextAvailableFileName(name, extension, processorType));
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The base name, or the base name with the first free "_n", so that neither a file on disk
     * nor a queued job has that output. Returned without the extension.
     */
    public String getNextAvailableFileName(String baseName, String extension, ProcessorsFactory.ProcessorType processorType) {
        String name = baseName;
        // Each candidate is built from baseName, never from the previous candidate. If the outputs
        // for clip and clip_1 are taken, n=2 returns clip_2, not clip_1_2. The loop runs until a
        // free path is found.
        for (int n = 1; isTaken(FileHandler.getSavedFilePath(processorType, name, extension)); n++) {
            name = baseName + "_" + n;
        }
        return name;
    }

    private boolean isTaken(String path) {
        // A path counts as taken if it exists on disk or equals, string for string, the output
        // path of any queued job.
        if (new File(path).exists()) return true;
        for (BatchProcess process : BatchProcessor.getInstance().getAllProcess()) {
            if (path.equals(process.getProcessingInfo().getOutputFilePath())) return true;
        }
        return false;
    }

    /**
     * After enough saved files since the last prompt, and while online and not yet rated, asks for
     * a rating.
     */
    public void checkAndShowRateUsDialog() {
        // Returns early when offline or already rated, or while fewer saved files than the remote
        // frequency have passed. With frequency 3 and a stored counter of 5, a CURRENT_COUNTER of
        // 7 gives 2 and returns; at 8 the prompt opens.
        if (!KPUtils.isNetworkPresent(this) || SharedPref.getRateUsStatus(this)
                || MetaData.CURRENT_COUNTER - SharedPref.getRateUsCounter(this) < KPAdIDRetriever.getInstance().getRateUsDialogFreq(this)) {
            return;
        }
        // The counter is stored as the prompt opens and again on Later, so the next gap counts
        // from this prompt.
        Utilities.updateRateUsCounter(this);
        Utilities.showRateUsDialog(this, new RateUsDialogListener() {
            @Override
            public void onRateUsBtnClicked() {
                // Rate and Feedback both record the status that the first check tests, which stops
                // later prompts.
                SharedPref.updateRateUsStatus(AlertDialogModule.this);
                Utilities.takeUserToTheStore(AlertDialogModule.this);
            }

            @Override
            public void onFeedbackBtnClicked() {
                SharedPref.updateRateUsStatus(AlertDialogModule.this);
                Utilities.composeEmailForFeedback(AlertDialogModule.this);
            }

            @Override
            public void onLaterBtnClicked() {
                Utilities.updateRateUsCounter(AlertDialogModule.this);
            }
        });
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showErrorDialog(String message) {
        new AlertDialog.Builder(this, R.style.MyDialogTheme).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    // ---- the progress dialog ----

    public void showProgressDialog() {
        // An already-added dialog is kept, so a repeated onStart does not stack a second one.
        if (progressDialog != null && progressDialog.isAdded()) return;
        progressDialog = new ProgressDialog();
        progressDialog.setListener(this);
        progressDialog.show(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
    }

    /**
     * Shows the job's result in the progress dialog.
     */
    public void dismissProgressDialog(boolean success) {
        // Calls made before the dialog's view exists are dropped.
        if (progressDialog != null && progressDialog.getView() != null) {
            // The output path goes to the dialog only on success, for its play and share buttons.
            progressDialog.onProcessFinished(success, success ? outputFile : null);
        }
    }

    public void updateProgress(int progress, String time, String size) {
        if (progressDialog != null && progressDialog.getView() != null) {
            progressDialog.updateProgress(progress, time, size);
        }
    }

    public void showVideoSeekMessage() {
        if (progressDialog != null) progressDialog.showVideoSeekMessage();
    }

    public void publishCompressionResult(String savedSize) {
        if (progressDialog != null && progressDialog.getView() != null) {
            progressDialog.onPublishCompressionResult(getString(R.string.compression_result, savedSize));
        }
    }

    public void onProcessingStart() {
        // The status is set before the dialog opens, so a cancel from the dialog sees a running
        // job.
        processingStatus = ProcessingStatus.PROCESSING;
        showProgressDialog();
    }

    /**
     * Keeps the failure for a bug report; a job the user canceled is not a failure.
     */
    public void handleProcessFailure(boolean canceled, String message) {
        // Only non-canceled failures go to the issue tracker.
        if (!canceled) IssueTracker.getInstance().addException(message);
    }

    public void onMProcessFailed(boolean canceled, String message) {
        onProcessFailed();
        handleProcessFailure(canceled, message);
    }

    public void cancelConversion() {
        // The partial output is deleted, and the status goes back to IDEAL so that a failure
        // callback arriving after the cancel returns early.
        if (currentProcessor != null) currentProcessor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    public void onFileSaved() {
        // Registered with the media store first; the counter must rise before
        // checkAndShowRateUsDialog, which reads it.
        addMediaEntry(outputFile);
        MetaData.CURRENT_COUNTER++;
        showToast(getString(R.string.file_saved));
        checkAndShowRateUsDialog();
    }

    public void onProcessFailed() {
        FileHandler.deleteFile(outputFile);
    }

    public abstract void setDuration();

    /**
     * Receives the chosen name without an extension.
     */
    public abstract void startProcessing(String fileName);

    // ---- ProgressDialog.ProgressDialogListener ----

    @Override
    public void onDialogCreated() {
        // Resets the fresh dialog and applies the ad flag that enableNativeAd may have stored
        // before this view existed.
        progressDialog.updateProgress(0, "", "");
        progressDialog.setNativeAdHolderVisibility(nativeAdEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCancelBtnPressed() {
        cancelConversion();
    }

    @Override
    public void onDialogCloseAfterSuccess() {
        // A full-screen ad is offered only when a successful job's dialog closes.
        if (!isAdDisabled()) FullScreenAd.getInstance(this).showFullScreenAd(this);
    }

    @Override
    public void playOutputFile() {
        Utilities.playTheFile(this, outputFile, Utilities.isAudioFile(outputFile));
    }

    @Override
    public void onShareOutputFile() {
        Utilities.shareFile(this, outputFile, true);
    }

    @Override
    public void onDialogCloseAfterFail() {
        // Back to IDEAL so the next job starts clean.
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    public void showOutput() {
        startActivity(new Intent(this, OutputsActivity.class));
    }

    @Override
    public void onFileBugReport() {
        IssueTracker.getInstance().publishReport(this);
    }

    @Override
    public void goBack() {
        finish();
    }
}
