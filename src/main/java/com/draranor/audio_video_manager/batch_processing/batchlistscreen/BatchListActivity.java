/*
 * Shows the batch of queued media-processing jobs and drives the processing service from the
 * screen. On resume it rebuilds the list from the shared BatchProcessor, or first restores it from
 * a saved JSON file when the processor is empty. The start button launches BatchProcessingService.
 * From then on the screen and the service talk only through local broadcasts: this activity
 * receives progress, new-item, dataset and completion events and sends cancel and counter
 * messages. Closing, clearing or failing to restore marks the batch inactive, which deletes the
 * JSON file, and most exits reset the processor before finishing.
 */
package com.draranor.audio_video_manager.batch_processing.batchlistscreen;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.constants.Constants;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.batch_processing.usecase.BatchListUseCase;
import com.draranor.audio_video_manager.batch_processing.usecase.BatchListUseCaseInterface;
import com.draranor.audio_video_manager.batch_processing.usecase.DialogListener;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.RateUsDialogListener;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.util.List;

public class BatchListActivity extends AppCompatActivity implements View.OnClickListener, BatchListAdapter.Listener {

    /**
     * Created fresh in each onStart and registered only between onStart and onStop, so service
     * events are handled only while the screen is visible; onResume's retrieveData catches up on
     * anything missed.
     */
    private BroadcastReceiver mMessageReceiver;
    /**
     * Guards startService so one activity instance starts the service at most once, even when both
     * the start button and a restored over-queue batch ask for it.
     */
    private boolean isStarted;
    private RecyclerView mRecyclerView;
    private TextView reportTxtView, currentFileNameTxtView, fileProgressCounter;
    private ProgressBar mProgressBar;
    private Toolbar toolbar;
    private View emptyMsgView, processControlView, progressViewHolder, pReportController;
    private Button closeBPBtn;
    private Button mClearAllProcessBtn;
    private Button mStartProcessBtn;
    private Button cancelConBtn;
    private LinearLayoutManager layoutManager;
    private BatchListAdapter mAdapter;
    private BatchListUseCase batchListUseCase;
    /**
     * Set to false once a batch starts, runs or completes; while false, back and up navigation are
     * refused with a toast.
     */
    private boolean upNavigationEnabled = true;
    private Handler handler;
    /**
     * Becomes true just before the full-screen ad is requested, so each activity instance shows it
     * at most once.
     */
    private boolean fullScreenAdShown;
    /**
     * Defaults to true when the launch intent lacks the extra, so the full-screen ad is suppressed
     * unless the caller explicitly passes false.
     */
    private boolean startedFromNotification = true;
    protected ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_process);
        batchListUseCase = new BatchListUseCase();
        initView();
        setUpToolbar();
        // The intent extra decides whether progress updates may trigger the full-screen ad.
        startedFromNotification = getIntent().getBooleanExtra("startFromNotification", true);
        // Shared by the delayed ad runnable and onStop, which clears its pending callbacks.
        handler = new Handler();
        // The native ad that populateAd places in the list is loaded here.
        if (User.type != User.Type.SUBSCRIBED)
            ABNativeAdController.getInstance(this).loadProcessingNativeAd(this,
                    Utilities.getNativeAdId(this, false), Utilities.getNativeAdId(this, true));

    }

    /**
     * Runs on every resume; data loading is left here rather than in onCreate so the list reflects
     * the processor state each time the screen returns.
     */
    private void retrieveData() {
        List<BatchProcess> allProcess = BatchProcessor.getInstance().getAllProcess();
        // An empty processor means the in-memory batch is gone, so the persisted JSON is fetched
        // and parsed before anything can be shown; on failure the batch is marked inactive and the
        // user is sent to the main page.
        if (allProcess.isEmpty()) {
            batchListUseCase.fetchBatchListAndNotify(BatchListActivity.this, new BatchListUseCaseInterface.JSONFetchListener() {
                @Override
                public void onJsonFetchedSuccess(String json) {
                    updateBatchProcessor(json);
                    checkAndEnableUpNavigation();
                }

                @Override
                public void onJsonFetchFailed() {
                    updateBatchActiveStatus(false);
                    takeUserToMainPage(true);
                }
            });
        } else {
            updateAdapter(allProcess);
            checkAndUpdateProgressDetails();
            checkAndEnableUpNavigation();
        }
        // Called on both branches, so a start request carried by the launch intent is honoured
        // whether or not the batch had to be restored.
        checkWhetherToStartService();
    }

    private void checkAndEnableUpNavigation() {
        // Back navigation stays disabled for running or finished batches; a finished batch can
        // only be left through the close button.
        if(isRunning() || isComplete()) {
            upNavigationEnabled = false;
        }
    }

    private void checkAndUpdateProgressDetails() {
        // Completion is checked first because a complete batch shows the report instead of
        // progress, while a running one only updates the file counter.
        if (BatchProcessor.getInstance().isComplete()) {
            hideProcessController();
            hideProgressViewer();
            showReportView();
        } else if (BatchProcessor.getInstance().isRunning()) {
            hideProcessController();
            updateProcessCounter();
        }
    }

    private void updateAdapter(List<BatchProcess> processes) {
        mAdapter.setFiles(processes);
        // An empty list shows the empty message and also hides the start controls, since there is
        // nothing to process.
        if (processes.size() == 0) {
            emptyMsgView.setVisibility(View.VISIBLE);
            hideProcessController();
        } else
            emptyMsgView.setVisibility(View.GONE);
    }

    private void updateBatchProcessor(String json) {
        showProgressViewer();
        // The progress viewer stays visible while the processor rebuilds its batch from JSON and
        // is hidden in the callback. When the callback reports an over-queue batch, the service is
        // started without waiting for the start button.
        BatchProcessor.getInstance().onJsonFetchedFromFile(this, json, new BatchProcessor.Listener() {
            @Override
            public void onBatchUpdateFinished(boolean isOverQueue) {
                hideProgressViewer();
                fetchAllBatchProcess();
                checkAndUpdateProgressDetails();
                if (isOverQueue) {
                    startService();
                }
            }
        });
    }

    private void initBroadcastReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions other than the four registered ones fall to the default case and are
                // ignored.
                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        // There is no break here, so a completion also falls through to the
                        // dataset-change case and refreshes the list after the report is shown.
                        case "PROCESS_COMPLETE":
                            hideProgressViewer();
                            showReportView();
                            removeResultNotification();
                        case "DATASET_CHANGE":
                            updateList();
                            break;

                        case "NEW_CONVERSION":
                            // The position of the item now being processed moves the native ad
                            // slot and scrolls the list to it; a missing extra defaults to
                            // position 0.
                            int position = intent.getIntExtra(Constants.currentProcessPosKey, 0);
                            showProgressViewer();
                            updateList();
                            updateAdPosition(position);
                            mRecyclerView.smoothScrollToPosition(position);
                            break;

                        case "UPDATE_PROGRESS":
                            int overallProgress = intent.getIntExtra("progress", 0);
                            int currentFileIndex = intent.getIntExtra("current", 0);
                            int totalFile = intent.getIntExtra("total", 0);
                            String inputFileName = intent.getStringExtra("input_file_name");
                            String outputFilePath = intent.getStringExtra("input_file_path");

                            updateProgressDetails(inputFileName, currentFileIndex, totalFile);
                            mProgressBar.setProgress(overallProgress);
                            hideProcessController();
                            // Repeated progress broadcasts call this often; the flags checked
                            // inside keep the ad from being scheduled more than once per instance.
                            checkAndShowFullScreenAd();
                            break;

                        default:
                            break;
                    }
                }
            }
        };
    }

    private void checkAndShowFullScreenAd() {
        // Only free users who did not arrive from the notification are eligible, and only if no ad
        // has been shown yet and the handler exists.
        if(handler == null || fullScreenAdShown || startedFromNotification || User.type != User.Type.FREE){
            return;
        }
        if(loadingDialog != null) {
            // While the loading dialog is showing an ad is already pending, so later progress
            // events return here instead of posting another runnable.
            if(loadingDialog.isShowing()) {
                return;
            }else {
                loadingDialog.show();
            }
        }
            // The ad appears one second after the loading dialog. If onStop clears this callback
            // first, fullScreenAdShown stays false, and a later progress update can schedule the
            // ad again.
            handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fullScreenAdShown = true;
                FullScreenAd.getInstance(getContext()).showFullScreenAd(getContext());
                closeLoadingDialog();
            }
        }, 1000);

    }

    private void initView() {

        emptyMsgView = findViewById(R.id.empty_msg_view);
        progressViewHolder = findViewById(R.id.batch_progress_view);
        processControlView = findViewById(R.id.batch_process_control_view);
        pReportController = findViewById(R.id.report_view);

        closeBPBtn = findViewById(R.id.close_batch_processing_btn);
        closeBPBtn.setOnClickListener(this);

        reportTxtView = findViewById(R.id.report_txt_view);
        mClearAllProcessBtn = findViewById(R.id.clear_all_btn);
        mClearAllProcessBtn.setOnClickListener(this);

        mStartProcessBtn = findViewById(R.id.start_process_btn);
        mStartProcessBtn.setOnClickListener(this);

        mProgressBar = findViewById(R.id.progress_bar);
        currentFileNameTxtView = findViewById(R.id.file_name_txt_view);
        fileProgressCounter = findViewById(R.id.file_progress_counter);

        cancelConBtn = findViewById(R.id.cancel_btn);
        cancelConBtn.setOnClickListener(this);
        // The wait dialog is built once here and reused for every ad attempt; showing and
        // dismissing it is what marks a pending ad.
        loadingDialog = Utilities.getWaitDialog(getContext(), getContext().getResources().getString(R.string.loading_ad));
        mRecyclerView = findViewById(R.id.batch_list_view);
        setUpRecyclerView();
    }

    private void setUpRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new BatchListAdapter(getContext(), this);
        // The adapter starts with no files; real data arrives from retrieveData on resume.
        mAdapter.setFiles(null);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setUpToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.batch_processing));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    private void showProgressViewer() {
        if(progressViewHolder != null) {
            progressViewHolder.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressViewer() {
        if(progressViewHolder != null) {
            progressViewHolder.setVisibility(View.GONE);
        }
    }

    private void hideProcessController() {
        if(processControlView != null) {
            processControlView.setVisibility(View.GONE);
        }
    }

    /**
     * getResult supplies two counts that are formatted into the batch_result string; for example
     * {4, 1} passes 4 and 1 to the format.
     */
    private void showReportView() {
        int[] result = BatchProcessor.getInstance().getResult();
        reportTxtView.setText(getString(R.string.batch_result, result[0], result[1]));
        pReportController.setVisibility(View.VISIBLE);
    }

    private void updateProcessCounter() {
        // The counter is only shown for a batch that is running and not yet complete.
        if (!BatchProcessor.getInstance().isComplete() && BatchProcessor.getInstance().isRunning()) {
            // The processor index is zero-based, so index 2 in a batch of 5 shows 3 and 5. A null
            // file name leaves the current name text unchanged.
            int currentProcessPos = BatchProcessor.getInstance().getCurrentProcessIndex() + 1;
            int batchSize = BatchProcessor.getInstance().getBatchSize();
            updateProgressDetails(null, currentProcessPos, batchSize);
            showProgressViewer();
        }
    }

    private void updateNotificationCounter() {
        Intent intent = new Intent("UPDATE_NOTIFICATION_COUNTER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void updateProgressDetails(String fileName, int currentFileIndex, int totalFile) {
        if (fileName != null)
            currentFileNameTxtView.setText(fileName);
        fileProgressCounter.setText(getString(R.string.counter_format, currentFileIndex, totalFile));
    }

    /**
     * Only the confirm button acts. It hides progress, marks the batch inactive, which also
     * deletes its JSON, and asks the service to cancel by broadcast.
     */
    private void cancelBatchConversion() {
        Utilities.showWarningDialog(this, getString(R.string.cancel_conversion),
                getString(R.string.cancel_conversion_msg), new DialogListener() {
                    @Override
                    public void onPosBtnClicked() {
                        hideProgressViewer();
                        updateBatchActiveStatus(false);
                        Intent intent = new Intent("CANCEL_CONVERSION");
                        getBroadcastManager().sendBroadcast(intent);
                    }
                });
    }

    /**
     * The first result count is added to the global counter. The rate-us counter then grows by
     * that count minus one, so a result of 3 adds 2 and a result of 0 adds nothing. This keeps the
     * gap that canShowRateUsDialog measures growing by one per closed batch with any results.
     */
    private void closeBatchProcessing() {
        updateBatchActiveStatus(false);
        int[] batchResult = BatchProcessor.getInstance().getResult();
        MetaData.CURRENT_COUNTER += batchResult[0];
        SharedPref.updateRateUsCounter(this, SharedPref.getRateUsCounter(this) +
                ((batchResult[0] > 0) ? batchResult[0] - 1 : 0));
        checkAndShowRateUsDialog();
    }

    /**
     * A launch intent carrying the start flag presses the start button programmatically, unless a
     * batch is already running or has ended.
     */
    private void checkWhetherToStartService() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean startService = extras.getBoolean(Constants.startBatchProcessKey, false);
            if (startService && !BatchProcessor.getInstance().isRunning()
                    && !BatchProcessor.getInstance().isComplete()) {
                onClick(mStartProcessBtn);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When navigation is disabled the toast tells the user to press OK on a finished batch, or
        // to wait on a running one.
        if(upNavigationEnabled){
            super.onBackPressed();
            return;
        }else {
            Toast.makeText(BatchListActivity.this, getString(isComplete() ? R.string.press_ok_to_close :
                    R.string.wait_msg_on_back_press), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCardRemove(BatchProcess batchProcess) {
        // The running item cannot be removed directly. The service is asked to cancel it, while
        // idle items are dropped from the processor and the notification counter is told to
        // refresh.
        if (batchProcess.getStatusCode() == BatchProcess.StatusCode.RUNNING) {
            cancelCurrentProcess();
        } else {
            BatchProcessor.getInstance().removeProcessFromBatch(batchProcess);
            updateNotificationCounter();
        }
        // Both branches refresh the list and the counter right away, even though a cancelled
        // running item may change state only once the service responds.
        fetchAllBatchProcess();
        updateProcessCounter();
    }


    private void cancelCurrentProcess() {
        Intent intent = new Intent("CANCEL_CURRENT_PROCESS");
        LocalBroadcastManager.getInstance(BatchListActivity.this).sendBroadcast(intent);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_all_btn:
                clearAll();
                break;

            case R.id.close_batch_processing_btn:
                // The close listener is removed so a double tap cannot run the close flow twice;
                // onResume restores it.
                closeBPBtn.setOnClickListener(null);
                closeBatchProcessing();
                break;
            case R.id.start_process_btn:
                // The start listener is removed for good on this instance; navigation is locked
                // before the service starts and the batch is flagged active for later restores.
                mStartProcessBtn.setOnClickListener(null);
                upNavigationEnabled = false;
                startService();
                updateBatchActiveStatus(true);
                hideProcessController();
                break;

            case R.id.cancel_btn:
                cancelBatchConversion();
                break;
        }
    }

    private void clearAll() {
        // Clearing resets the processor and deletes the persisted JSON through the inactive
        // status, so a later resume finds nothing to restore.
        BatchProcessor.getInstance().reset();
        updateBatchActiveStatus(false);
        fetchAllBatchProcess();
    }

    private void updateList() {
        fetchAllBatchProcess();
    }

    private void fetchAllBatchProcess() {
        List<BatchProcess> allProcess = BatchProcessor.getInstance().getAllProcess();
        updateAdapter(allProcess);
    }


    /**
     * startForegroundService is used on Android O and later, where background starts are limited.
     * A thrown exception is only logged and leaves isStarted false, so a later call can try again.
     */
    private void startService() {
        if (isStarted)
            return;

        try {
            Intent serviceIntent = new Intent(this, BatchProcessingService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            isStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        initBroadcastReceiver();
        registerReceiver();
        // A result notification is dismissed whenever the screen becomes visible, since the report
        // is shown here instead.
        removeResultNotification();
        Utilities.updateCounterFromPref(this);
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("NEW_CONVERSION");
        filter.addAction("DATASET_CHANGE");
        filter.addAction("UPDATE_PROGRESS");
        filter.addAction("PROCESS_COMPLETE");
        getBroadcastManager().registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver();
        if (handler != null) {
            // Pending ad runnables are dropped and the loading dialog closed so neither outlives
            // the visible screen.
            handler.removeCallbacksAndMessages(null);
            closeLoadingDialog();
        }
    }

    private void unregisterReceiver() {
        getBroadcastManager().unregisterReceiver(mMessageReceiver);
    }

    private boolean isComplete() {
        return BatchProcessor.getInstance().isComplete();
    }

    private boolean isRunning() {
        return BatchProcessor.getInstance().isRunning();
    }


    @Override
    public void onDeleteOutputFile(BatchProcess batchProcess) {
        Utilities.showWarningDialog(this, getString(R.string.delete_file), getString(R.string.delete_file_msg), new DialogListener() {
            @Override
            public void onPosBtnClicked() {
                try {
                    String path = batchProcess.getProcessingInfo().getOutputFilePath();
                    File outputFile = new File(path);

                    Uri uri = null;
                    try {
                        uri = Utilities.getUriUsingCursor(BatchListActivity.this, path, true);
                    } catch (Exception e) {

                    }

                    // The process is removed from the batch and the adapter refreshed before the
                    // file is touched, so the card goes away even if the disk or media store
                    // deletion then fails.
                    BatchProcessor.getInstance().deleteProcess(batchProcess);
                    mAdapter.notifyDataSetChanged();

                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    if (uri != null) {
                        //Delete the file from the media store
                        ContentResolver contentResolver = getContentResolver();
                        // The media store row is deleted by Uri with an extra match on its data
                        // path column.
                        contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    }
                } catch (Exception e) {

                }
            }
        });


    }

    @Override
    public void onPlayOutputFile(String path, ProcessorsFactory.ProcessorType processType) {
        Utilities.playTheFile(this, path, processType);
    }

    @Override
    public void onShareOutputFile(ProcessingInfo processingInfo) {
        Utilities.shareFile(this, processingInfo.getOutputFilePath(), true);
    }

    /**
     * Marking the batch inactive always deletes its JSON file, so it can no longer be restored
     * from disk; marking it active keeps the file.
     */
    private void updateBatchActiveStatus(boolean status) {
        SharedPref.updateBatchProcessActiveStatus(this, status);
        if (!status) {
            batchListUseCase.deleteJsonFile();
        }
    }

    private void updateAdPosition(int adapterPosition) {
        if (mAdapter != null) {
            mAdapter.updateAdPosition(adapterPosition);
        }
    }

    private void removeResultNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the fixed result notification id, so only that notification is removed.
        manager.cancel(Constants.RESULT_NOTIFICATION_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (closeBPBtn != null) {
            closeBPBtn.setOnClickListener(this);
        }
        retrieveData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The in-memory counter is saved to preferences when the activity is destroyed, including
        // the increment added in closeBatchProcessing.
        SharedPref.updateCounter(this, MetaData.CURRENT_COUNTER);
    }

    private Context getContext() {
        return this;
    }

    @Override
    public void populateAd(final LinearLayout nativeAdLayout) {
        if (User.type == User.Type.SUBSCRIBED) return;
        try {
            nativeAdLayout.setVisibility(View.VISIBLE);
            ABNativeAdController.getInstance(this).setProcessingNativeAd(this, nativeAdLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canShowRateUsDialog() {
        // All four tests must pass: a network is present, enough uses have passed since the saved
        // rate-us counter, the user has not rated yet, and the in-app review is not due. For
        // example, a counter of 12, a saved value of 7 and a frequency of 5 give 5 >= 5, which
        // passes. A pass also updates the saved counter immediately, before the dialog is shown.
        if (KPUtils.isNetworkPresent(getContext()) && (MetaData.CURRENT_COUNTER - SharedPref.getRateUsCounter(this))
                >= KPAdIDRetriever.getInstance().getRateUsDialogFreq(getContext())
                && !SharedPref.getRateUsStatus(this) && !KPAdIDRetriever.getInstance().canShowIapReview(getContext())) {
            Utilities.updateRateUsCounter(this);
            return true;
        }
        return false;
    }

    private void checkAndShowRateUsDialog() {
        if(canShowRateUsDialog()){
            showRateUsDialog();
        }else {
            // Without the dialog, closing goes straight to the main page, which resets the batch
            // and deletes its JSON.
            takeUserToMainPage(true);
        }
    }

    private void showRateUsDialog() {
        Utilities.showRateUsDialog(getContext(), new RateUsDialogListener() {
            @Override
            public void onRateUsBtnClicked() {
                SharedPref.updateRateUsStatus(getContext());
                Utilities.takeUserToTheStore(getContext());
            }

            @Override
            public void onFeedbackBtnClicked() {
                // The feedback path finishes without opening the main page, so it repeats the
                // reset and JSON deletion itself.
                SharedPref.updateRateUsStatus(getContext());
                Utilities.composeEmailForFeedback(getContext());
                BatchProcessor.getInstance().reset();
                batchListUseCase.deleteJsonFile();
                finish();
            }

            @Override
            public void onLaterBtnClicked() {
                Utilities.updateRateUsCounter(getContext());
                takeUserToMainPage(true);
            }
        });
    }

    private void takeUserToMainPage(boolean canShowPurchaseOrAd) {
        Intent intent = new Intent(BatchListActivity.this, OptionSelectorActivity.class);
        // CLEAR_TOP returns to an existing main screen instead of stacking a new one; the batch is
        // reset and its file deleted after the launch and before this screen finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("canShowPurchaseOrAd", canShowPurchaseOrAd);
        intent.putExtra("canShowIapReview", KPAdIDRetriever.getInstance().canShowIapReview(getContext()));
        startActivity(intent);
        BatchProcessor.getInstance().reset();
        batchListUseCase.deleteJsonFile();
        finish();
    }

    private void closeLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
