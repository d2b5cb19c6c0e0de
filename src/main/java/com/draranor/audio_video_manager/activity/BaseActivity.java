/*
 * Common base activity that keeps the batch-processing floating button, its job counter and its
 * one-time guide in step with the shared BatchProcessor, and handles the purchase-screen
 * callbacks. initFab looks up the views in onStart, and checkAndUpdateFab shows or hides them in
 * onResume; subclasses call refreshBatchFab after queueing a job, which may also show the guide.
 * When MetaData.purchaseStatusUpdated is set, onPostResume clears it and offers to restart the
 * app. Layouts without the batch button are tolerated: fab stays null and the button methods
 * return early.
 */
package com.draranor.audio_video_manager.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.constants.Constants;
import com.draranor.audio_video_manager.batch_processing.usecase.FileNamePickerUseCase;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.inAppPurchase.BillingHandler;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.subscriptionModel.InAppPurchaseFragment;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;

public abstract class BaseActivity extends AppCompatActivity implements InAppPurchaseFragment.Listener {
    protected ProcessorsFactory processorsFactory;
    protected ProcessingInfo processingInfo;
    protected Processor currentProcessor;
    /**
     * Created lazily by getFileNamePickerUseCase on first use and then reused.
     */
    private FileNamePickerUseCase mFileNamePicker;
    private FloatingActionButton fab;
    /**
     * Attached to the button only while the batch has jobs; checkAndUpdateFab removes it when the
     * batch is empty.
     */
    private View.OnClickListener fabListener;
    private ConstraintLayout batchBtnGuide;
    private ImageButton closeGuideBtn;
    private CheckBox mCheckbox;
    private TextView batchCounterTxtView;

    private void animateBatchGuideView(boolean shouldShow) {
        Animation animation = AnimationUtils.loadAnimation(this,
                shouldShow ? R.anim.scale_up : R.anim.scale_down);
        batchBtnGuide.startAnimation(animation);
        batchBtnGuide.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    private boolean canShowBatchGuide() {
        // Both the stored preference and the static flag must be true; the static flag is cleared
        // on first display, and the preference is set through the guide's checkbox.
        return SharedPref.canShowBatchBtnGuide(this) && Constants.canShowBatchBtnGuide;
    }

    private void checkAndUpdateFab(boolean shouldShowGuide) {
        if (fab == null)
            return;
        // The counter shows the shared processor's current job count, e.g. 3 queued jobs display
        // "3".
        int batchSize = BatchProcessor.getInstance().getBatchSize();
        if (batchSize > 0) {
            fab.show();
            batchCounterTxtView.setText(String.valueOf(batchSize));
            batchCounterTxtView.setVisibility(View.VISIBLE);
            fab.setOnClickListener(fabListener);
            // The guide appears only through refreshBatchFab, since onResume passes false.
            if (shouldShowGuide && canShowBatchGuide()) {
                Constants.canShowBatchBtnGuide = false;
                animateBatchGuideView(true);
            }
        } else {
            // An empty batch hides the button, guide and counter and removes the click listener,
            // so stray taps do nothing.
            fab.hide();
            batchBtnGuide.setVisibility(View.GONE);
            batchCounterTxtView.setVisibility(View.GONE);
            fab.setOnClickListener(null);
        }
    }

    /**
     * Restores the stored purchase status; the billing handler then checks the purchases again
     * and revokes a subscription the store no longer reports.
     */
    private void checkSubscription() {
        User.type = Utilities.hasStoredSubscription(this) ? User.Type.SUBSCRIBED : User.Type.FREE;
        BillingHandler.getInstance(this);
    }

    private FileNamePickerUseCase getFileNamePickerUseCase() {
        if(mFileNamePicker == null) {
            mFileNamePicker = new FileNamePickerUseCase(this);
        }
        return mFileNamePicker;
    }

    private void initFab() {
        fab = findViewById(R.id.batch_manager_icon);
        // Any layout that has the batch button must also contain the guide, close button, counter
        // and checkbox, since they are used without null checks.
        if(fab == null)
            return;
        batchBtnGuide = findViewById(R.id.batch_btn_guide);
        closeGuideBtn = findViewById(R.id.close_guide_btn);
        batchCounterTxtView = findViewById(R.id.batch_counter_txt_view);
        mCheckbox = findViewById(R.id.checkBox);
        mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the inverse of the checkbox, so checking it stops the guide from being
                // shown again.
                SharedPref.updateShowBatchBtnGuideStatus(BaseActivity.this, !mCheckbox.isChecked());
            }
        });
        closeGuideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateBatchGuideView(false);
            }
        });

        fabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(batchBtnGuide.getVisibility() == View.VISIBLE)
                    animateBatchGuideView(false);
                // Opens the list without starting processing; addToBatchAndOpenList passes true
                // instead.
                takeUserToBatchList(false);
            }
        };
    }

    private void restartApp() {
        Intent mStartActivity = new Intent(this, OptionSelectorActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing activities, so the app starts again from
        // OptionSelectorActivity.
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity);
    }

    protected int getContentViewId() {
        // Default container for purchase screens and the skip action; subclasses override it with
        // their own root view.
        return android.R.id.content;
    }


    protected void refreshBatchFab() {
        checkAndUpdateFab(true);
    }

    protected void showRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage(R.string.application_restart_message).setPositiveButton(R.string.restart,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        restartApp();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

            }
        });
        builder.create();
        builder.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkSubscription();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before the dialog so it is offered only once per purchase-status
        // change.
        if(MetaData.purchaseStatusUpdated) {
            MetaData.purchaseStatusUpdated = false;
            showRestartDialog();
        }
    }

    @Override
    public void onProductItemClicked(ProductInfo product) {
        // The purchase screen is removed from the content container before the purchase flow
        // starts.
        Utilities.removePurchaseScreen(this, getContentViewId());
        Utilities.initPurchase(this, product);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAndUpdateFab(false);
    }

    @Override
    public void onSkipBtnPressed() {
        // Removes whatever fragment sits in the content container, and does nothing when there is
        // none.
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContentViewId());
        if(fragment == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Views are looked up on every start, so they are ready when onResume calls
        // checkAndUpdateFab.
        initFab();
    }

    @Override
    public void onStartTrialBtnClicked() {
        onProductItemClicked(Utilities.getTrialProduct());
    }

    public void openPurchaseScreen(int showPrePurchaseAfter) {
        Utilities.openPurchaseScreen(this, getContentViewId(), showPrePurchaseAfter);
    }

    public void showFileNamePickerDialog(String originFileName, FileNamePickerUseCase.Listener listener) {
        getFileNamePickerUseCase().showFilePrefixNamePickerDialog(originFileName, listener);
    }

    public void takeUserToBatchList(boolean shouldStartImmediately) {
        try {
            Intent intent = new Intent(this, BatchListActivity.class);
            // Tells the batch list whether to start processing at once; the notification flag is
            // always false from here.
            intent.putExtra(Constants.startBatchProcessKey, shouldStartImmediately);
            intent.putExtra("startFromNotification", false);
            // Any exception while launching the list is ignored.
            startActivity(intent);
        } catch (Exception e) {

        }
    }
}
