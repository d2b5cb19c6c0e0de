/*
 * Asks the user for an output file name prefix in a non-cancelable dialog and hands the result to
 * a Listener. showFilePrefixNamePickerDialog inflates the layout and builds the dialog. Once the
 * dialog is shown, it replaces the positive and negative click handlers so both go through
 * validateFilePrefix, which either flags the text field and leaves the dialog open or calls the
 * listener and dismisses. The checkbox state is read at click time and passed on as
 * makeSameAsOrigFile. The view and alertDialog fields hold the most recently built dialog.
 */
package com.draranor.audio_video_manager.batch_processing.usecase;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draranor.audio_video_manager.R;

public class FileNamePickerUseCase {

    private Context context;
    private View view;
    private AlertDialog alertDialog;

    public FileNamePickerUseCase(Context context) {
        this.context = context;
    }

    /**
     * No-op handler handed to the builder; the positive and negative buttons get their working
     * handlers later, in onShow.
     */
    private DialogInterface.OnClickListener getEmptyDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Rejects an empty prefix, or one containing any of / \ ? * " :, by putting an error on the
     * field. For example, "" shows prefix_name_empty, "clip:1" shows invalid_prefix_name, and
     * "clip_" passes. Only the valid branch dismisses, so a rejected prefix keeps the dialog open
     * for correction.
     */
    final void validateFilePrefix(DialogInterface dialogInterface, int clickedAction, boolean isCheckboxMarked, Listener listener) {

        AlertDialog dialog = (AlertDialog) dialogInterface;
        EditText prefixText = dialog.findViewById(R.id.editText);
        CheckBox fileCheckBox = dialog.findViewById(R.id.overwriteCheckbox);
        String prefix = prefixText.getText().toString();

        if (prefix == null || prefix.length() == 0 || prefix.contains("/")
                || prefix.contains("\\") || prefix.contains("?")
                || prefix.contains("*") || prefix.contains(("\""))
                || prefix.contains(":")) {

            String errorMessage;
            if (prefix == null || prefix.length() == 0) {
                errorMessage = getString(R.string.prefix_name_empty);
            } else {
                errorMessage = getString(R.string.invalid_prefix_name);
            }

            prefixText.setError(errorMessage);
        } else {
            // Positive means start now and negative means add to queue; any other action value
            // calls neither listener method but still dismisses.
            if (clickedAction == AlertDialog.BUTTON_POSITIVE) {
                listener.onStartConversionClicked(prefix, isCheckboxMarked);
            } else if (clickedAction == AlertDialog.BUTTON_NEGATIVE) {
                listener.onAddToBatchBtnClicked(prefix, isCheckboxMarked);
            }
            dialogInterface.dismiss();

        }
    }


    /**
     * Receives the validated prefix together with the checkbox state passed in by
     * validateFilePrefix.
     */
    public interface Listener {
        void onStartConversionClicked(String prefix, boolean makeSameAsOrigFile);

        void onAddToBatchBtnClicked(String prefix, boolean makeSameAsOrigFile);

        void onCancelBtnClicked();
    }

    /**
     * default_name must be non-null because it is lower-cased. Example: "Audio_Merger_2" contains
     * "audio_merger" after lower-casing, so the checkbox is hidden, and the field is later
     * prefilled as "Audio_Merger_2_".
     */
    public void showFilePrefixNamePickerDialog(String default_name, Listener listener) {
        view = LayoutInflater
                .from(context).inflate(R.layout.file_name_seter, null);
        CheckBox makeFileSameAsOriginalCheckbox = view.findViewById(R.id.original_file_name_check);
        EditText editText = view.findViewById(R.id.editText);

        if(default_name.toLowerCase().contains("audio_merger"))
            makeFileSameAsOriginalCheckbox.setVisibility(View.GONE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setTitle(getString(R.string.set_prefix_name));
        // With cancel disabled, back presses and outside touches leave the dialog open; it closes
        // only after a successful validation or through the neutral button.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(getString(R.string.add_to_queue), getEmptyDialogListener());
        alertDialogBuilder.setPositiveButton(getString(R.string.start_now), getEmptyDialogListener());
        alertDialogBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancelBtnClicked();
            }
        });

        alertDialog = alertDialogBuilder.create();
        try {

            // Requests the soft keyboard as the dialog opens; a null window is caught and the
            // dialog still shows.
            alertDialog.getWindow().
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException ignored) {
            ignored.printStackTrace();
        }

        // Checking the box disables the prefix field, but validateFilePrefix still reads and
        // checks its text, so the field must still hold a valid prefix.
        makeFileSameAsOriginalCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editText.setEnabled(!isChecked);
            }
        });

        // Buttons are rebound after show so that the dialog stays open when validation fails
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AlertDialog dlg = (AlertDialog) dialog;

                Button positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The checkbox is read at click time, so toggling it just before pressing
                        // a button is honored.
                        validateFilePrefix(dialog, AlertDialog.BUTTON_POSITIVE,
                                makeFileSameAsOriginalCheckbox.isChecked(), listener);
                    }
                });

                Button negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        validateFilePrefix(dialog, AlertDialog.BUTTON_NEGATIVE,
                                makeFileSameAsOriginalCheckbox.isChecked(), listener);
                    }
                });
            }
        });
        alertDialog.show();
        // The prefill runs after show(), once the dialog's content is installed; if the lookup
        // returns null, the field keeps its layout default.
        EditText prefixField = alertDialog.findViewById(R.id.editText);
        if (prefixField != null) {
            prefixField.setText(default_name+ "_");
        }

    }
}
