/*
 * Runs the queued batch items held by the BatchProcessor singleton one after another as a
 * foreground service, holding a wake lock until it stops. A start calls executeNextTask once; that
 * method loads the saved queue on first use, picks the next item and starts the processor for its
 * type. Each processor reports back through the MProcessListener methods or the shared
 * responseHandler; success and failure update counters and status, then tryNextTask schedules the
 * next item after a delay. Queue state is saved as JSON after each dispatch, and the service stops
 * once the saved batch is complete. Local broadcasts cancel all work, cancel the current item or
 * refresh the notification counter.
 */
package com.draranor.audio_video_manager.batch_processing.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.constants.Constants;
import com.draranor.audio_video_manager.batch_processing.usecase.BatchListUseCase;
import com.draranor.audio_video_manager.batch_processing.usecase.BatchListUseCaseInterface;
import com.draranor.audio_video_manager.batch_processing.usecase.NotificationHelper;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.MediaFileInterfaceAdapter;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.UriInterfaceAdapter;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.FileMerger;
import com.draranor.audio_video_manager.processorFactory.MProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.processorFactory.VideoConverter;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;

public class BatchProcessingService extends Service implements MProcessor.MProcessListener {
    private static final String TAG = "BATCH_PROCESSING___";
    private ExecuteBinaryResponseHandler responseHandler;
    /**
     * The task that is currently running. Progress, failure, retry and notification code all read
     * it, so it must be set before a processor starts.
     */
    private BatchProcess cProcess;
    private FileFormatExtractor fileFormatExtractor;
    /**
     * Length of the current input in milliseconds, used as the divisor for progress percentages.
     */
    private long duration;
    /**
     * Set by a user cancel and handed to the next failure callback of the shared response handler,
     * which then clears it.
     */
    private boolean canceledByUser = false;
    private BroadcastReceiver mBroadcastReceiver;
    private Processor processor;
    private ProcessingState state;
    private BatchListUseCase batchListUseCase;
    /**
     * Makes the saved queue load at most once per service instance.
     */
    private boolean retrievedJsonData;
    private NotificationHelper mNotificationHelper;
    private WakeLockUseCase mWakeLockUseCase;

    /**
     * Cleared by cancel-all. Both executeNextTask and the delayed runnable in tryNextTask check
     * it, so no further task is dispatched once it is false.
     */
    private boolean executeAllProcess = true;
    // Set by the first start; later starts leave the queue to the run already going through it.
    private boolean queueStarted;

    @Override
    public void onMProcessFinished() {
        // This is the success path for MProcessor runs and, through responseHandler.onSuccess, for
        // video conversion and merging. It counts the success, marks the status, passes the output
        // path to Utilities.addMediaEntry, then schedules the next item.
        getBatchProcessor().updateSuccessCounter();
        cProcess.updateStatus(BatchProcess.StatusCode.SUCCESSFUL, getString(R.string.successful));
        Utilities.addMediaEntry(this, cProcess.getProcessingInfo().getOutputFilePath());
        tryNextTask();
    }

    @Override
    public void onMProcessFailed(boolean canceled, String reason) {
        onCurrentProcessFail(canceled, reason);
    }

    @Override
    public void updateMProcessingState(ProcessingStatus status) {

    }

    @Override
    public void updateMWorkProgress(int work, String speed, String timeRemaining) {
        // Only the percentage is forwarded; speed and remaining time are dropped.
        sendProgressUpdate(work);
    }

    @Override
    public void showMProgressDialog() {

    }

    @Override
    public void dismissMProgressDialog() {

    }

    @Override
    public void showAdOnDialog() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients drive the service through start intents and local
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered here and unregistered in onDestroy, so cancel and counter
        // broadcasts are heard for the service's whole life.
        initBroadcastReceiver();
        initBinaryResponseHandler();
        batchListUseCase = new BatchListUseCase();
        mNotificationHelper = new NotificationHelper(this);
        mWakeLockUseCase = new WakeLockUseCase(this) ;


    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, including a restart after START_STICKY, so the service is in the
        // foreground before any work is dispatched.
        startForeground(Constants.NOTIFICATION_ID, mNotificationHelper.buildForegroundNotification(getString(R.string.batch_processing), getString(R.string.preparing_file)));

        try {
            acquireWakeLock() ;
            if (!queueStarted) {
                queueStarted = true;
                executeNextTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing runs after a failed dispatch, so the service stops and lets the wake lock go.
            stopService(false);
        }
        // START_STICKY lets the system recreate the service after it is killed. A new instance
        // starts with queueStarted and retrievedJsonData false, so it dispatches again.
        return START_STICKY;
    }

    private void acquireWakeLock() {
        mWakeLockUseCase.acquireWakeLock();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
        releaseWakeLock();
    }

    private void releaseWakeLock() {
        mWakeLockUseCase.releaseWakeLock();
    }

    private void initBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case Constants.CANCEL_CONVERSION:
                            cancelAllConversion();
                            break;
                        case Constants.CANCEL_CURRENT_PROCESS:
                            cancelRunningConversion();
                            break;
                        case Constants.UPDATE_NOTIFICATION_COUNTER:
                            updateNotificationTitle();
                            break;
                    }
                }
            }
        };

        registerBroadcastReceiver();
    }

    private void cancelAllConversion() {
        // Cleared first because cancelRunningConversion below schedules a next task through
        // onProcessFailed, and that delayed runnable must see the flag and do nothing.
        executeAllProcess = false;
        cancelRunningConversion();
        getBatchProcessor().suspendAllConversion(this);
        // Stops without posting the result notification.
        stopService(false);

    }

    private void initBinaryResponseHandler() {
        responseHandler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                super.onSuccess(message);
                onMProcessFinished();
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                // The flag tells onCurrentProcessFail to ignore a failure that
                // cancelRunningConversion has already recorded. Resetting it keeps a later real
                // failure from being ignored.
                onMProcessFailed(canceledByUser, message);
                canceledByUser = false;
            }

            @Override
            public void onProgress(String progress) {
                super.onProgress(progress);
                calculateAndUpdateProgress(progress);

            }
        };
    }


    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }


    private void calculateAndUpdateProgress(String progress) {
        // The first space-separated token must be an integer count of milliseconds. For example,
        // "30000 ..." with duration 120000 gives 25.0, which rounds to 25. A non-numeric token
        // throws NumberFormatException. With duration 0 the division gives Infinity or NaN, which
        // round to Integer.MAX_VALUE or 0 and are then clamped to 100 or 0.
        String time = progress.split(" ")[0];
        long timeMillis = Integer.parseInt(time);
        float percent = (float) ((double) timeMillis / duration * 100.0);
        int rounded = Math.round(percent);
        onProgressChanged(rounded);
    }

    private void onProgressChanged(int progress) {
        // Clamps the value to 0..100; for example, 103 becomes 100 and -4 becomes 0.
        int bound = Math.max(0, Math.min(100, progress));
        updateMWorkProgress(bound, "", "");

    }

    public long getDuration(String time) {
        // Parses "H:M:S.fraction" into milliseconds; for example, "01:02:03.450" gives 3600000 +
        // 120000 + 3000 + 450 = 3723450. With fewer than three colon parts the current duration is
        // returned unchanged. A seconds part without a dot throws ArrayIndexOutOfBoundsException.
        String[] hourMinSec = time.split(":");
        if (hourMinSec.length < 3) {
            return duration;
        } else {
            int hour = Integer.parseInt(hourMinSec[0]);
            int min = Integer.parseInt(hourMinSec[1]);
            String[] secMsec = hourMinSec[2].split("\\.");
            int sec = Integer.parseInt(secMsec[0]);
            int mSec = Integer.parseInt(secMsec[1]);
            return ((hour * 60 * 60 * 1000L) + (min * 60 * 1000) + (sec * 1000) + mSec);
        }
    }

    private void cancelRunningConversion() {
        // The current item is recorded as failed at once, without waiting for the processor: the
        // counter is updated, the output deleted, the status set to FAILED and the next task
        // scheduled. A later failure callback flagged as canceled returns early in
        // onCurrentProcessFail.
        canceledByUser = true;
        if (processor != null)
            processor.cancelConversion();
        onProcessFailed(getString(R.string.canceled_by_user));
    }




    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.CANCEL_CONVERSION);
        filter.addAction(Constants.CANCEL_CURRENT_PROCESS);
        filter.addAction(Constants.UPDATE_NOTIFICATION_COUNTER);
        getBroadcastManager().registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        getBroadcastManager().unregisterReceiver(mBroadcastReceiver);
    }

    private Processor getProcessor(ProcessorsFactory.ProcessorType processorType) {
        // AUDIO_CONVERTER and VIDEO_TO_AUDIO get an MProcessor that reports to this service
        // through the MProcessListener methods. VIDEO_CONVERTER and AUDIO_MERGER share
        // responseHandler, whose callbacks reach the same finish and fail methods. Any other type
        // yields null.
        switch (processorType) {

            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                return new MProcessor(this, null);

            case VIDEO_CONVERTER:
                return new VideoConverter(this, responseHandler);
            case AUDIO_MERGER:
                return new FileMerger(this, responseHandler);

        }
        return null;
    }

    private void startTask(BatchProcess cProcess, ProcessorsFactory.ProcessorType processorType) {
        // Video conversion first probes the input, audio merging calls a merge-specific method,
        // and the MProcessor types start directly.
        switch (processorType) {


            case AUDIO_CONVERTER:
            case VIDEO_TO_AUDIO:
                startTask(cProcess);
                break;

            case VIDEO_CONVERTER:
                startVideoConversion(cProcess);

                break;
            case AUDIO_MERGER:
                startAudioMerge(cProcess);
                break;

        }
    }

    private void startVideoConversion(BatchProcess batchProcess) {
        MediaFile mediaFile = batchProcess.getSelectedMediaFiles().get(0);
        // The probe's results are read in onFailure, its only overridden callback. Only that
        // callback fills in duration, bitrates, info text and scale (the second resolution
        // element), and then it starts the conversion.
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String message) {
                batchProcess.getProcessingInfo().setDuration(fileFormatExtractor.getFileDuration());
                batchProcess.getProcessingInfo().setOriginalAudioBitrate(fileFormatExtractor.getAudioBitRate());
                batchProcess.getProcessingInfo().setFileInfoMsg(fileFormatExtractor.getInfoMsg());
                String[] dim = fileFormatExtractor.getVideoResolution();

                batchProcess.getProcessingInfo().setOriginalVideoBitrate(fileFormatExtractor.getVideoBitrate());
                batchProcess.getProcessingInfo().setOriginalScale(dim[1]);
                startTask(batchProcess);
            }

        });

        // The probe uses the first selected file's path and the duration stored on its MediaFile.
        fileFormatExtractor.process(new ProcessingInfo(mediaFile.getFilePath(), mediaFile.getDurationInMillis()));
    }


    private void startTask(BatchProcess cProcess) {
        // The current task and its duration must be set before process() runs, since the progress
        // and finish callbacks read them.
        this.cProcess = cProcess;
        ProcessingInfo processingInfo = cProcess.getProcessingInfo();
        this.duration = processingInfo.getDuration();
        ProcessorsFactory.ProcessorType processorType = cProcess.getProcessorType();
        String title = getNotificationTitleWithCounter(processingInfo);
        mNotificationHelper.updateNotification(title, processingInfo.getInputFilePath());

        processor = getProcessor(processorType);
        processor.process(cProcess.getProcessingInfo());
        // Broadcasts NEW_CONVERSION with the input path and queue index, then marks the item
        // RUNNING. The status is set only after process() returns.
        sendMessage(cProcess.getProcessingInfo().getInputFilePath());
        cProcess.updateStatus(BatchProcess.StatusCode.RUNNING, getString(R.string.running));


    }


    private void startAudioMerge(BatchProcess cProcess) {
        this.cProcess = cProcess;
        ProcessingInfo processingInfo = cProcess.getProcessingInfo();
        this.duration = processingInfo.getDuration();
        ProcessorsFactory.ProcessorType processorType = cProcess.getProcessorType();
        // This guard repeats the caller's switch; for any other type nothing starts.
        if (processorType == ProcessorsFactory.ProcessorType.AUDIO_MERGER) {
            String title = getNotificationTitleWithCounter(processingInfo);
            mNotificationHelper.updateNotification(title, processingInfo.getInputFilePath());

            // The merge takes the list of input paths rather than the single input path the other
            // processors use.
            processor = getProcessor(processorType);
            ((FileMerger) processor).process(processingInfo.getInputFilePaths(), processingInfo.getOutputFilePath(),
                    processingInfo.getProcessorType());

            sendMessage(cProcess.getProcessingInfo().getInputFilePath());
            cProcess.updateStatus(BatchProcess.StatusCode.RUNNING, getString(R.string.running));
        }

    }

    private void sendMessage(String message) {
        Intent intent = new Intent(Constants.NEW_CONVERSION);
        intent.putExtra(Constants.messageKey, message);
        intent.putExtra(Constants.currentProcessPosKey, getBatchProcessor().getCurrentProcessIndex());
        getBroadcastManager().sendBroadcast(intent);
    }


    private void deleteFile() {
        // Removes a partial output so a failed or canceled item leaves no file behind. Errors are
        // swallowed so the failure path still reaches tryNextTask.
        try {
            String outputPath = cProcess.getProcessingInfo().getOutputFilePath();
            File outputFile = new File(outputPath);
            if (outputFile.exists())
                outputFile.delete();
        } catch (Exception e) {
        }
    }


    private void onProcessFailed(String message) {
        getBatchProcessor().updateFailCounter();
        deleteFile();
        // The reason is appended on a new line only when it is non-empty; an empty errMsg leaves
        // just the generic failure text.
        cProcess.updateStatus(BatchProcess.StatusCode.FAILED, getString(R.string.processing_failed) +
                (message != null && message.length() > 0 ? "\n" + message : ""));
        tryNextTask();
    }

    private void onCurrentProcessFail(boolean canceled, String reason) {
        // A user cancel has already been counted, and its output removed, by
        // cancelRunningConversion; by now the next item may be running, so nothing is done here.
        if (canceled) {
            return;
        }
        String errMsg = "";
        // The checks run in this order and the first match picks the message. The no-stream
        // message applies only to VIDEO_TO_AUDIO.
        if (reason.toLowerCase().contains(Constants.FFMPEG_LOW_SPACE_MSG)) {
            errMsg = getResources().getString(R.string.low_memory_error);
        } else if (reason.toLowerCase().contains(Constants.FFMPEG_CORRUPTED_FILE_MSG)) {
            errMsg = getResources().getString(R.string.corrupted_file_error);
        } else if (cProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO
                && reason.toLowerCase().contains(Constants.STREAM_NOT_FOUND_MSG)) {
            errMsg = getString(R.string.file_does_not_contain_audio);
        } else {
            // Reaching this point with retrying already true means the one allowed retry has just
            // failed as well.
            if (cProcess.getProcessingInfo().isRetrying()) {
                try {
                    FirebaseAnalytics.getInstance(this).logEvent("AND_VIDEO_CONVERSION_RETRYING_FAILED", new Bundle());
                } catch (Exception e) {
                }
            }
            if (canRetrythisProcess(reason)) {
                Log.d("debugging", "onCurrentProcessFail: Retrying Process");
                try {
                    FirebaseAnalytics.getInstance(this).logEvent("AND_VIDEO_CONVERSION_RETRYING", new Bundle());
                } catch (Exception e) {
                }
                Log.d("COMMON_METHODS", "Auto Retrying current conversion");
                // The retry restarts through the VIDEO_CONVERTER path, so the input is probed
                // again and the adjusted ProcessingInfo is used; this failure is not counted.
                startTask(cProcess, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
                return;
            }
        }// else show default Error Message

        // Known causes and unmatched reasons both count one failure here; in the unmatched case
        // errMsg is empty.
        onProcessFailed(errMsg);
    }

    private boolean canRetrythisProcess(String reason) {
        // Allows at most one retry per item.
        if (cProcess.getProcessingInfo().isRetrying()) {
            return false;
        }
        if (cProcess.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            // The item is marked before matching, so even an unmatched reason uses up its retry.
            cProcess.getProcessingInfo().setRetrying(true);

            String lowerCaseReason = reason.toLowerCase();
            // Each recognised ffmpeg message sets an extra command option, forces re-encoding, or
            // both. For example, a reason containing "Too many channels" matches after
            // lower-casing and adds "-ac 2" with audio re-encoding.
            if (lowerCaseReason.contains("too many channel")) {
                cProcess.getProcessingInfo().setCommandExtra("-ac 2");
                cProcess.getProcessingInfo().setForceReencodeAudio(true);
                return true;
            } else if (lowerCaseReason.contains("invalid sample rate")) {
                cProcess.getProcessingInfo().setCommandExtra("-ar 48000");
                cProcess.getProcessingInfo().setForceReencodeAudio(true);
                return true;
            } else if (lowerCaseReason.contains("too many packets") || lowerCaseReason.contains("frames left in the queue")) {
                cProcess.getProcessingInfo().setCommandExtra("-max_muxing_queue_size 9999");
                return true;
            } else if (lowerCaseReason.contains("timestamps are not set") || lowerCaseReason.contains("timestamps are unset")) {
                cProcess.getProcessingInfo().setForceReencodeVideo(true);
                cProcess.getProcessingInfo().setCommandExtra("-use_wallclock_as_timestamps 1");
                return true;
            } else if (lowerCaseReason.contains("frame rate very high")) {
                cProcess.getProcessingInfo().setForceReencodeVideo(true);
                cProcess.getProcessingInfo().setCommandExtra("-vsync 2");
                return true;
            } else if (lowerCaseReason.contains("error parsing aac extradata")) {
                cProcess.getProcessingInfo().setCommandExtra("-bsf:a aac_adtstoasc");
                cProcess.getProcessingInfo().setForceReencodeAudio(true);
                return true;
            } else if (lowerCaseReason.contains("implement a avparser for it")) {
                cProcess.getProcessingInfo().setNeedAvParser(true);
                cProcess.getProcessingInfo().setForceReencodeAudio(true);
                return true;
            }
        }
        // Items of any other processor type never retry.
        return false;
    }

    private void sendProgressUpdate(int progress) {
        getBatchProcessor().updateRunningStatus();
        Intent intent = new Intent(Constants.UPDATE_PROGRESS);
        intent.putExtra(Constants.progressKey, progress);
        // The index is zero-based, so 1 is added; index 2 in a batch of 5 reports current 3 and
        // total 5.
        intent.putExtra(Constants.currentKey, BatchProcessor.getInstance().getCurrentProcessIndex() + 1);
        intent.putExtra(Constants.totalKey, getBatchProcessor().getBatchSize());

        // All selected file names, joined with spaces.
        intent.putExtra(Constants.inputFileNameKey, getCurrentProcessingFileName());

        intent.putExtra(Constants.inputFilePathKey, cProcess.getProcessingInfo().getInputFilePath());
        getBroadcastManager().sendBroadcast(intent);
        mNotificationHelper.updateProgress(progress);
    }

    private void executeNextTask() {
        if(!executeAllProcess) return;
        // The saved list is loaded only on the first call, and only when the queue is empty. Its
        // callbacks call back into this method, which then takes the else branch because the flag
        // is set. If loading fails, the next call dispatches from whatever the queue holds.
        if (!retrievedJsonData && getBatchProcessor().getBatchSize() == 0) {
            retrievedJsonData = true;
            retrieveData();
        } else {
            BatchProcess process = getBatchProcessor().getNextProcess();
            if (process != null) {
                // Output directories are created before each task.
                Utils.makeAllDirs();
                startTask(process, process.getProcessorType());
            } else {
                onAllProcessComplete();
            }
            // Queue state is written after each dispatch and after completion. The write callback
            // is where the service stops once the batch is complete.
            saveData();

        }

    }

    private void tryNextTask() {
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        // The next task starts on that thread after DELAY_BETWEEN_TASKS.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because cancel-all may happen during the delay.
                if(!executeAllProcess) return;
                executeNextTask();
            }
        }, Constants.DELAY_BETWEEN_TASKS);
    }

    private void retrieveData() {
        batchListUseCase.fetchBatchListAndNotify(this, new BatchListUseCaseInterface.JSONFetchListener() {
            @Override
            public void onJsonFetchFailed() {
                executeNextTask();
            }

            @Override
            public void onJsonFetchedSuccess(String json) {
                // Success continues only through updateBatchProcessor's listener, which re-enters
                // executeNextTask whatever its success flag says.
                updateBatchProcessor(json);
            }
        });
    }

    private void updateBatchProcessor(String json) {
        BatchProcessor.getInstance().onJsonFetchedFromFile(this, json, new BatchProcessor.Listener() {
            @Override
            public void onBatchUpdateFinished(boolean success) {
                executeNextTask();
            }
        });
    }

    private void saveData() {
        // The adapters let Gson write the MediaFile and Uri members of the BatchProcessor
        // singleton, which is serialised whole.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(MediaFile.class, new MediaFileInterfaceAdapter())
                .registerTypeAdapter(Uri.class, new UriInterfaceAdapter())
                .create();


        String json = gson.toJson(BatchProcessor.getInstance());
        batchListUseCase.writeJsonAndNotify(this, json, new BatchListUseCaseInterface.JSONWriteListener() {
            @Override
            public void onJsonWriteFailed() {
                // A write failure is handled like success, so a failed save does not keep the
                // service alive.
                onJsonWriteFinished();
            }

            @Override
            public void onJsonWriteSuccess() {
                onJsonWriteFinished();
            }
        });


    }

    private void onJsonWriteFinished() {
        // Stops only once the batch is complete; writes after a mid-batch dispatch reach this
        // point and do nothing.
        if (getBatchProcessor().isComplete())
            stopService(true);
    }

    private void onAllProcessComplete() {
        // Runs before saveData in executeNextTask, so the saved JSON already holds the completion
        // status.
        getBatchProcessor().updateCompletionStatus();
        sendCompleteBroadcast();
    }


    private void stopService(boolean showResult) {
        if (showResult) {
            // The two counts fill the batch_result string's two format arguments, in this order.
            int[] counts = getBatchProcessor().getResult();
            String resultMsg = getString(R.string.batch_result, counts[0], counts[1]);
            mNotificationHelper.publishResult(getString(R.string.batch_process_complete), resultMsg);
        }
        // The lock is released here and again in onDestroy; the isHeld check makes the second call
        // do nothing.
        releaseWakeLock();
        stopSelf();
        mNotificationHelper.removeProgressNotification();
    }

    private void sendCompleteBroadcast() {
        Intent intent = new Intent(Constants.PROCESS_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String getCurrentProcessingFileName() {
        // For example, files a.mp3 and b.mp4 give "a.mp3 b.mp4 " with a trailing space.
        String fileName = "";
        for (MediaFile mediaFile : cProcess.getSelectedMediaFiles()) {
            fileName += mediaFile.getFileNameWithExtension();
            fileName += " ";
        }
        return fileName;
    }

    private BatchProcessor getBatchProcessor() {
        return BatchProcessor.getInstance();
    }

    private String getNotificationTitleWithCounter(ProcessingInfo processingInfo) {
        // The counter is one-based: index 1 in a 7-item batch passes 2 and 7 to the format string.
        int cIndex = BatchProcessor.getInstance().getCurrentProcessIndex() + 1;
        int max = getBatchProcessor().getBatchSize();
        return getString(R.string.title_with_file_name_and_counter, cIndex, max, processingInfo.getInputFileName());
    }

    private void updateNotificationTitle() {
        // Counter broadcasts can arrive before any task has started, while cProcess is still null.
        if (cProcess == null) return;
        String newTitle = getNotificationTitleWithCounter(cProcess.getProcessingInfo());
        mNotificationHelper.updateNotificationTitle(newTitle);
    }
}
