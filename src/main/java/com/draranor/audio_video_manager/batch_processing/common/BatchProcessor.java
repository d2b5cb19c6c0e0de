/*
 * Keeps one process-wide queue of BatchProcess jobs with a current index, running and complete
 * flags, and success and fail counters. getNextProcess picks the first job still IN_QUEUE and
 * records its index, and callers report each outcome through the update methods. The state can be
 * restored from JSON, where unfinished jobs are put back in the queue. suspendAllConversion marks
 * every queued job as failed on a background thread and then sends a local DATASET_CHANGE
 * broadcast. Only removal, reset, updateFailCounter and the cancel loop lock the instance.
 */
package com.draranor.audio_video_manager.batch_processing.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.constants.Constants;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.MediaFileInterfaceAdapter;
import com.draranor.audio_video_manager.model.UriInterfaceAdapter;

import java.util.ArrayList;
import java.util.List;

public class BatchProcessor {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BatchProcessor batchProcessor;

    // hooking for listener callbacks
    public interface Listener {
        /**
         * hasProcessing is true when the restored list held at least one job that was neither
         * successful nor failed.
         */
        void onBatchUpdateFinished(boolean hasProcessing);
    }

    private List<BatchProcess> allProcess; // all processing to be done
    private int currentProcessIndex; // current process num

    private boolean isRunning; // is processing on going
    private boolean isComplete; // is processing complete

    private int successCounter; // num of successful process
    private int failCounter; // num of failed process

    private BatchProcessor() {
        currentProcessIndex = 0;
        isRunning = false;
        isComplete = false;
        successCounter = 0;
        failCounter = 0;

    }


    private void clearAll() {
        this.getAllProcess().clear();
    }

    private BatchProcess getCurrentProcess() {
        // Returns null once the index is past the end of the list.
        return getProcessAt(this.currentProcessIndex);
    }

    public static BatchProcessor getInstance() {
        if (batchProcessor == null) {
            batchProcessor = new BatchProcessor();
        }
        return batchProcessor;
    }

    private BatchProcess getProcessAt(int index) {
        // An index past the end returns null rather than throwing.
        if (index >= getBatchSize()) {
            return null;
        }
        return getAllProcess().get(index);
    }

    // send broadcast to listener
    private void notifyDataSetChange(Context context) {
        // The broadcast is local to the app, so only receivers registered with
        // LocalBroadcastManager for this action get it.
        Intent intent = new Intent(Constants.DATASET_CHANGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void addNewBatch(BatchProcess process) {
        if (process == null) {
            return;
        }

        this.getAllProcess().add(process);
    }

    public void deleteProcess(BatchProcess batchProcess) {
        // Removes the job by equals and does nothing if it is absent. Unlike
        // removeProcessFromBatch, it leaves currentProcessIndex unchanged.
        getAllProcess().remove(batchProcess);
    }


    // getters and setters
    public List<BatchProcess> getAllProcess() {
        // Created on demand so callers always get a list, whereas getBatchSize reports 0 without
        // creating one.
        if (allProcess == null) {
            allProcess = new ArrayList<>();
        }
        return allProcess;
    }

    public int getBatchSize() {
        if (this.allProcess != null) {
            return this.allProcess.size();
        } else {
            return 0;
        }
    }

    public int getCurrentProcessIndex() {
        return this.currentProcessIndex;
    }

    // find the next task in queue
    public BatchProcess getNextProcess() {
        // The scan always starts at 0, so an earlier job put back in the queue runs before later
        // ones. It returns null when no job is queued.
        for (int i = 0; i < getBatchSize(); i++) {
            BatchProcess process = getProcessAt(i);
            if (process != null) {
                if (process.getStatusCode() == BatchProcess.StatusCode.IN_QUEUE) {
                    currentProcessIndex = i;
                    return process;

                }
            }
        }
        return null;
    }


    public int[] getResult() {
        // Index 0 holds the success count and index 1 the fail count.
        return new int[]{this.successCounter, this.failCounter};
    }

    public boolean isComplete() {
        return this.isComplete;
    }

    public boolean isRunning() {
        return isRunning;
    }

    // restore the state from its json form
    public void onJsonFetchedFromFile(Context context, String jsonData, @NonNull Listener listener) {

        // Gson fills the other fields by reflection, while these two adapters control how
        // MediaFile and Uri values are rebuilt.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(MediaFile.class, new MediaFileInterfaceAdapter());
        gsonBuilder.registerTypeAdapter(Uri.class, new UriInterfaceAdapter());
        Gson gson = gsonBuilder.create();
        // The JSON is read into a separate instance, and its fields are then copied onto this
        // singleton.
        BatchProcessor restoredObj = gson.fromJson(jsonData, BatchProcessor.class);

        boolean hasProcessingQueue = false; // is there any pending task
        for (BatchProcess process : restoredObj.getAllProcess()) {
            // A job that was RUNNING or IN_QUEUE is put back in the queue so interrupted work runs
            // again. For example, statuses SUCCESSFUL, RUNNING, IN_QUEUE become SUCCESSFUL,
            // IN_QUEUE, IN_QUEUE and the flag becomes true.
            if (process.getStatusCode() != BatchProcess.StatusCode.SUCCESSFUL
                    && process.getStatusCode() != BatchProcess.StatusCode.FAILED) {
                hasProcessingQueue = true;
                process.updateStatus(BatchProcess.StatusCode.IN_QUEUE, context.getString(R.string.in_queue));
            }
        }
        // Copying onto this object keeps the instance returned by getInstance the one holding the
        // restored state.
        this.allProcess = restoredObj.allProcess;
        this.currentProcessIndex = restoredObj.currentProcessIndex;
        this.isRunning = restoredObj.isRunning;
        this.isComplete = restoredObj.isComplete;
        this.successCounter = restoredObj.successCounter;
        this.failCounter = restoredObj.failCounter;

        // The listener is called synchronously on the caller's thread after all state is in place.
        listener.onBatchUpdateFinished(hasProcessingQueue);
    }


    public synchronized void removeProcessFromBatch(BatchProcess process) {
        // Removing a non-queued job that sits before the current index shifts the index back by
        // one.
        if (process.getStatusCode() != BatchProcess.StatusCode.IN_QUEUE
                && getAllProcess().indexOf(process) < this.currentProcessIndex) {
            this.currentProcessIndex -= 1;
        }
        this.getAllProcess().remove(process);
    }

    /**
     * Synchronized, so it waits for a running cancel loop to finish marking jobs before it clears
     * them.
     */
    public synchronized void reset() {
        this.clearAll();
        currentProcessIndex = 0;
        this.isRunning = false;
        this.isComplete = false;
        this.successCounter = 0;
        this.failCounter = 0;

        // can show batch button guide again
        Constants.canShowBatchBtnGuide = true;
    }

    public void suspendAllConversion(Context context) {
        // Both flags change right away on the caller's thread, before any job has been marked.
        isRunning = false;
        isComplete = true;

        // loop through and cancel all pending works
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the processor, so a reset or removal waits until every job is marked.
                synchronized (BatchProcessor.this) {
                    for (int i = 0; i < getBatchSize(); i++) {
                        BatchProcess process = getProcessAt(i);
                        if (process != null) {
                            if (process.getStatusCode() == BatchProcess.StatusCode.IN_QUEUE) {
                                // Each queued job cancelled here counts as one failure, and a job
                                // that is RUNNING is left untouched.
                                failCounter += 1;
                                getAllProcess().get(i).updateStatus(BatchProcess.StatusCode.FAILED, context.getString(R.string.failed_canceled_by_user));

                            }
                        }
                    }
                }

                // Tells local broadcast receivers of "DATASET_CHANGE" to refresh once every
                // cancelled job has been marked.
                notifyDataSetChange(context);
            }
        }).start();

    }

    public void updateCompletionStatus() {
        isComplete = true;
    }

    /**
     * Synchronized so it does not interleave with the cancel loop, which increments failCounter
     * while holding the same lock.
     */
    public synchronized void updateFailCounter() {
        failCounter++;
    }

    public void updateRunningStatus() {
        isRunning = true;
    }

    public void updateSuccessCounter() {
        successCounter++;
    }
}
