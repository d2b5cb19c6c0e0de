/*
 * Screen for sending feedback. On start it opens the Google account picker to prefill the email,
 * and a counter tracks the message length up to 1000 characters. Send checks the input and hands
 * it to FirebaseUtils, and the screen closes once success is reported. Failure reports are
 * ignored, so the screen stays open with its text.
 */
package com.draranor.audio_video_manager.feedback;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.AccountPicker;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.usecase.DialogListener;
import com.draranor.audio_video_manager.utilities.Utilities;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private EditText mEditEmail, mEditMessage;
    private Button mBtnSend;
    private FirebaseUtils mFirebaseUtils;
    private TextView charCounter;
    /**
     * Enforced by the LengthFilter on the message field and shown in the counter text.
     */
    private int MAX_FEEDBACK_LIMIT = 1000;

    //region init views
    private void initViews() {
        charCounter = findViewById(R.id.char_counter);
        mEditEmail = findViewById(R.id.et_email);
        mEditMessage = findViewById(R.id.et_message);
        mBtnSend = findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);
        setTextChangeListener();
    }

    private void setTextChangeListener() {
        // Shows 0 before any typing, since the watcher only updates on change.
        updateCounter(0);
        mEditMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_FEEDBACK_LIMIT)});
        mEditMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The count uses the trimmed text, so leading and trailing spaces take up room
                // under the 1000-character filter but do not show in the counter.
                updateCounter(mEditMessage.getText().toString().trim().length());

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void updateCounter(int charCount) {
        charCounter.setText(getString(R.string.feedback_text_counter, charCount, MAX_FEEDBACK_LIMIT));
    }
    //endregion

    //region toolbar setup
    private void setUpToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mFirebaseUtils = new FirebaseUtils(this);
        initViews();
        setUpToolbar();
        // Offered once, when the screen opens; coming back from the picker does not reopen it.
        if (savedInstanceState == null)
            chooseGoogleAccount();
    }

    private void action_send() {
        final String email = mEditEmail.getText().toString().trim();
        final String message = mEditMessage.getText().toString().trim();
        // The trimmed message needs at least 20 characters. A blank email is allowed only after
        // the user confirms the warning dialog, and then null is sent as the email.
        if (message.length() < 20) {
            showToast(getString(R.string.feedback_min_len_msg));
            return;
        }
        if (email.isEmpty()) {
            Utilities.showWarningDialog(this, getString(R.string.warning_txt),
                    getString(R.string.empty_email_msg), new DialogListener() {
                        @Override
                        public void onPosBtnClicked() {
                            // email is an empty string
                            writeToFirebase(null, message);
                        }
                    });
            return;
        }
        writeToFirebase(email, message);
    }

    //region writing feedback
    private void writeToFirebase(String email, String message) {
        // On success a thanks toast is shown and the activity finishes; updateFailed does nothing.
        mFirebaseUtils.writeFeedbackToDatabase(email, message, new FirebaseUpdateListener() {
            @Override
            public void updateSuccess() {
                showToast(getString(R.string.feedback_thanks_msg));
                finish();
            }

            @Override
            public void updateFailed(String message) {
            }
        });
    }
    //endregion

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send:
                action_send();
                break;
        }
    }

    //region choose google account

    private void chooseGoogleAccount() {
        String[] accountTypes = new String[]{"com.google"};
        // Limits the choice to Google accounts and always prompts, even when only one account
        // exists, using the select_email text as the description.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, true, getString(R.string.select_email),
                null, null, null);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request code leaves the email field as it was.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            mEditEmail.setText(email);
        }
    }

    private static int REQUEST_CODE = 1;
    //endregion

    private void clearEditTexts() {
        mEditMessage.getText().clear();
        mEditEmail.getText().clear();
    }

}
