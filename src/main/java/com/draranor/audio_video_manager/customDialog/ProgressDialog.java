/*
 * Shows the progress of a processing job in a dialog that cannot be cancelled, then shows its
 * outcome and reports button presses to a ProgressDialogListener. onCreateView inflates and binds
 * the views, starts a native ad load for non-subscribers and blocks outside touches and the back
 * key. onActivityCreated then sets the status to IDEAL and tells the listener the dialog exists.
 * The caller moves processingStatus through updateProgress (PROCESSING), onProcessFinished
 * (SUCCESSFUL or FAILED) and onError (ERROR). onClick sends the positive and negative buttons to
 * handlers whose action depends on that status. The view setters use the bound views without null
 * checks, so onCreateView must have run first. The button handlers call the listener directly, so
 * setListener is expected before any press.
 */
package com.draranor.audio_video_manager.customDialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.utilities.Utilities;

public class ProgressDialog extends DialogFragment implements View.OnClickListener {
    private TextView dialogTitle, dialogMsg, reducedSizeHint;
    private Button posBtn, negBtn, shareBtn, bugReportBtn;
    private ProgressDialogListener mDialogListener;
    private TextView progressHint;
    private ProgressBar progressBar;
    private ConstraintLayout progressViewer, processingInfoViewer;
    private LinearLayout nAdHolder;
    private TextView videoSeekMsg;
    private TextView timeViewer;
    private TextView sizeViewer;
    private Context context;
    private View view;
    /**
     * Null until onActivityCreated sets it to IDEAL; each public state method overwrites it, and
     * the button handlers read it.
     */
    private ProcessingStatus processingStatus;
    /**
     * Set by showVideoSeekMessage and cleared by the first updateProgress call with a progress of
     * at least 1, so the seek message is hidden only once.
     */
    private boolean flag;


    private void initNativeAd() {
        // Subscribers get no ad load at all.
        if (Utilities.isSubscribedUser(requireContext())){
            return;
        }
        // Handler() binds to the calling thread's looper, here the main thread, so the ad load
        // runs on a later pass of the main loop after onCreateView returns. Any exception it
        // throws, including from requireActivity when the fragment is detached, is printed and
        // ignored.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    ABNativeAdController.getInstance(requireActivity())
                            .loadProcessingNativeAd(
                                    requireActivity(),
                                    Utilities.getNativeAdId(requireContext(), false),
                                    Utilities.getNativeAdId(requireContext(), true)
                            );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    private void initView(View view) {
        dialogTitle = view.findViewById(R.id.dialogTitle);
        dialogMsg = view.findViewById(R.id.dialogMsg);
        videoSeekMsg = view.findViewById(R.id.video_seek_msg);
        reducedSizeHint = view.findViewById(R.id.reducedSize);
        progressViewer = view.findViewById(R.id.progressViewer);
        processingInfoViewer = view.findViewById(R.id.processingInfo);
        progressHint = view.findViewById(R.id.progressHint);
        progressBar = view.findViewById(R.id.progressBar);
        nAdHolder = view.findViewById(R.id.adFrameLayoutHolder);
        posBtn = view.findViewById(R.id.posBtn);
        negBtn = view.findViewById(R.id.negBtn);
        shareBtn = view.findViewById(R.id.shareBtn);
        bugReportBtn = view.findViewById(R.id.bugReportBtn);
        timeViewer = view.findViewById(R.id.time_viewer);
        sizeViewer = view.findViewById(R.id.size_viewer);
        // All four buttons start with this fragment as their click listener;
        // setPositiveBtnListener and setNegativeBtnListener replace it for their own button.
        posBtn.setOnClickListener(this);
        negBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        bugReportBtn.setOnClickListener(this);
    }

    private void onBugReportBtnPressed() {
        // The dialog is closed before the listener is told to file the report.
        closeDialog();
        mDialogListener.onFileBugReport();
    }

    public void closeDialog() {
        try {
            // dismiss throws IllegalStateException once the host has saved its state; the fallback
            // dismisses without waiting on saved state.
            dismiss();
        }
        catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    private void onNegBtnPressed() {
        // Only PROCESSING and SUCCESSFUL act. Cancel also closes the dialog, while play leaves it
        // open so the output can still be shared or the dialog closed afterwards.
        switch (processingStatus) {
            case IDEAL:
            break;
            case PROCESSING:
                mDialogListener.onCancelBtnPressed();
                closeDialog();
            break;
            case SUCCESSFUL:
                mDialogListener.playOutputFile();
            break;
            case FAILED:
            break;
            case ERROR:
            break;
        }
    }

    private void onPosBtnPressed() {
        // A status with an action reports it first. The dialog then closes in every status,
        // including IDEAL and PROCESSING, where nothing is reported.
        switch (processingStatus) {
            case IDEAL:
            break;
            case PROCESSING:
            break;
            case SUCCESSFUL:
                mDialogListener.onDialogCloseAfterSuccess();
            break;
            case FAILED:
                mDialogListener.onDialogCloseAfterFail();
            break;
            case ERROR:
                mDialogListener.goBack();
            break;
        }
        closeDialog();
    }

    private void onShareBtnPressed() {
        mDialogListener.onShareOutputFile();
    }

    private void setProcessingInfoViewerVisibility(int visibility) {
        processingInfoViewer.setVisibility(visibility);
    }

    private void setProgress(int progress, String time, String size) {
        // The null checks let progress arrive before the views are bound; it is simply dropped
        // then.
        if (progressBar != null)
        progressBar.setProgress(progress);
        if (timeViewer != null)
        timeViewer.setText(time);
        if (sizeViewer != null)
        sizeViewer.setText(size);
    }

    private void setVideoSeekMsgVisibility(int visibility) {
        if (videoSeekMsg != null)
        videoSeekMsg.setVisibility(visibility);
    }

    private void updateProgressHint(String hint) {
        if (progressHint != null)
        progressHint.setText(hint);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The status is reset on each activity creation. Until the first update, the negative
        // button does nothing and the positive button only closes the dialog.
        processingStatus = ProcessingStatus.IDEAL;
        if (mDialogListener != null) {
            mDialogListener.onDialogCreated();
        }
    }

    @Override
    public void onClick(View v) {
        // Only buttons still routed to this fragment reach here; a listener installed through
        // setPositiveBtnListener or setNegativeBtnListener bypasses the status handlers.
        switch (v.getId()) {
            case R.id.posBtn:
                onPosBtnPressed();
                break;
            case R.id.negBtn:
                onNegBtnPressed();
                break;
            case R.id.shareBtn:
                onShareBtnPressed();
                break;
            case R.id.bugReportBtn:
                onBugReportBtnPressed();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.custom_dialog_layout, null, false);
        initView(view);
        initNativeAd();
        getDialog().setCancelable(false); //if true cancel on touch outside,false does
        // not cancel on touch outside
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false); //if true
        // cancel on touch outside,false does not cancel on touch outside

        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // The back key is consumed on key-up, so it neither cancels nor closes the dialog;
            // other keys and the key-down event pass through.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                return true; // Consume the event
            } else {
                return false; // Pass on to be processed as normal
            }
        });

        try {
            // Makes the window transparent so only the layout's own background shows; a missing
            // window throws, and the exception is caught and printed.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //set  background Transparent
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void onError(String message) {
        // Errors hide the progress section and show the message but leave button visibility
        // unchanged; after this the positive button calls goBack.
        hideProgressViewer();
        setMessage(message);
        processingStatus = ProcessingStatus.ERROR;
    }

    public void onProcessFinished(boolean isSuccess, String outputFilePath) {
        // The seek message is hidden on either outcome.
        setVideoSeekMsgVisibility(View.GONE);
        if (isSuccess) {
            hideProgressViewer();
            processingStatus = ProcessingStatus.SUCCESSFUL;
            setPosBtnVisibility(View.VISIBLE);
            setNegBtnVisibility(View.VISIBLE);
            // After success, the negative button becomes the play action handled in
            // onNegBtnPressed, and the share button appears.
            updateNegativeBtn(getString(R.string.play));
            setShareBtnVisibility(View.VISIBLE);
            setBugReportBtnVisibility(View.GONE);
            negBtn.setSelected(true);

            String message = getString(R.string.processing_successful);
            // A null or empty path falls back to the plain success message.
            if (outputFilePath != null && outputFilePath.length() > 0) {
                message = getResources().getString(R.string.processing_successful_with_file_path, outputFilePath);
            }
            setMessage(message);
        } else {
            // On failure only the positive button and the bug report button remain, so the user
            // can close the dialog or report the problem.
            processingStatus = ProcessingStatus.FAILED;
            setMessage(getString(R.string.processing_failed));
            setPosBtnVisibility(View.VISIBLE);
            hideProgressViewer();
            setBugReportBtnVisibility(View.VISIBLE);
            bugReportBtn.setSelected(true);
            setNegBtnVisibility(View.GONE);
        }
    }

    public void onPublishCompressionResult(String sizeDiff) {
        // Replaces the progress section with the info section that holds the size difference text;
        // the status does not change.
        hideProgressViewer();
        setProcessingInfoViewerVisibility(View.VISIBLE);
        reducedSizeHint.setText(sizeDiff);

    }

    public void removeAd() {
        try {
            // Any failure, such as views that are not yet bound or no adFrameLayout inside the
            // holder, is silently ignored.
            FrameLayout adFrameLayout = getNativeAdHolder().findViewById(R.id.adFrameLayout);
            adFrameLayout.removeAllViews();
            adFrameLayout.setBackground(getResources().getDrawable(R.drawable.native_ad_background));
        } catch (Exception e) {
        }
    }

    public void setBugReportBtnVisibility(int visibility) {
        bugReportBtn.setVisibility(visibility);
    }

    public void setListener(ProgressDialogListener mDialogListener) {
        this.mDialogListener = mDialogListener;
    }

    public void setMessage(String message) {
        setMessageVisibility(View.VISIBLE);
        dialogMsg.setText(message);
    }

    public void setMessageVisibility(int visibility) {
        dialogMsg.setVisibility(visibility);
    }


    public void setNativeAdHolderVisibility(int visibility) {
        nAdHolder.setVisibility(visibility);
    }

    public View getNativeAdHolder() {
        return nAdHolder;
    }

    public void setNegBtnVisibility(int visibility) {
        negBtn.setVisibility(visibility);
    }

    public void setNegativeBtn(String text) {
        setNegBtnVisibility(View.VISIBLE);
        updateNegativeBtn(text);
    }

    public void setNegativeBtnListener(View.OnClickListener listener) {
        // Replaces this fragment as the negative button's click listener, so onNegBtnPressed no
        // longer runs for that button.
        negBtn.setOnClickListener(listener);
    }

    public void setPosBtnVisibility(int visibility) {
        posBtn.setVisibility(visibility);
    }

    public void setPositiveBtn(String text) {
        setPosBtnVisibility(View.VISIBLE);
        updatePositiveBtn(text);
    }

    public boolean isShowing() {
        // Needs a created dialog, because getDialog returns null before then.
        return getDialog().isShowing();
    }

    public void setPositiveBtnListener(View.OnClickListener listener) {
        posBtn.setOnClickListener(listener);
    }

    public void setShareBtnVisibility(int visibility) {
        shareBtn.setVisibility(visibility);
    }

    public void setTitle(String text) {
        setTitleVisibility(View.VISIBLE);
        dialogTitle.setText(text);
    }

    public void setTitleVisibility(int visibility) {
        dialogTitle.setVisibility(visibility);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();

            // If any fragment is already registered under the tag, nothing is added; only this
            // instance's dialog is shown again, and only if it exists and is hidden.
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment != null) {
                if (getDialog() != null && !getDialog().isShowing()) {
                    getDialog().show();
                }
                return;
            }
            transaction.add(this, tag);
            // Committing with state loss allowed means showing after the host has saved its state
            // does not throw. executePendingTransactions applies the add before show returns. An
            // IllegalStateException or NullPointerException here is logged instead of thrown.
            transaction.commitAllowingStateLoss();
            manager.executePendingTransactions();
        } catch (IllegalStateException | NullPointerException e) {
            Log.d(tag, "fragment transaction exception on custom_progress_dialog", e);
        }

    }

    public void showProgressViewer() {
        progressViewer.setVisibility(View.VISIBLE);
    }

    public void hideProgressViewer() {
        progressViewer.setVisibility(View.GONE);
    }

    public void showVideoSeekMessage() {
        // The flag is set even when the view lookup fails, so updateProgress still tries to hide
        // the message later.
        flag = true;
        try {
            view.findViewById(R.id.video_seek_msg).setVisibility(View.VISIBLE);
            view.findViewById(R.id.video_seek_msg).setSelected(true);
        } catch (Exception e) {
            //video seek message might not be needed.
            //so, it can be ignored
        }
    }


    public void updateNegativeBtn(String text) {
        negBtn.setText(text);
    }

    public void updatePositiveBtn(String text) {
        posBtn.setText(text);
    }

    public void updateProgress(int progress, String time, String size) {
        // Each progress call sets PROCESSING, which makes the negative button act as cancel; for
        // example, a progress of 42 shows "42%".
        processingStatus = ProcessingStatus.PROCESSING;
        setProgress(progress, time, size);
        updateProgressHint(progress+"%");
        // A progress of 0 keeps the seek message visible; the first value of 1 or more hides it.
        if (progress >= 1 && flag) {
            flag = false;
            try {
                view.findViewById(R.id.video_seek_msg).setVisibility(View.GONE);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Implemented by the caller. onDialogCreated comes from onActivityCreated, and the other calls
     * come from the button handlers.
     */
    public interface ProgressDialogListener {
        void onDialogCreated();
        void onCancelBtnPressed();
        void onDialogCloseAfterSuccess();
        void playOutputFile();
        void onShareOutputFile();
        void onDialogCloseAfterFail();
        void showOutput();
        void onFileBugReport();
        void goBack();


    }

}
