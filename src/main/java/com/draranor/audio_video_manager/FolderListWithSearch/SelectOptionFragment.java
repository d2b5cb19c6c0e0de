/*
 * Shows a single option card; a click asks a listener, set through setPickerListener, to open the
 * default picker. The audio flag is read from the arguments.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

/**
 * a fragment to select whether to use default picker or MRFilePicker
 */


public class SelectOptionFragment extends Fragment {
    /**
     * These key strings match the ones MRListFragment reads, so one argument bundle can serve both
     * fragments.
     */
    public static final String REQUESTED_FOR_AUDIO = "IS_AUDIO_LIST";
    public static final String ISMULTISELECTION = "IS_MULTI_SELECTION";
    public static final String REQUESTED_FOR_AUDIO_PROCESSING = "IS_AUDIO_LISTPROCESS";

    CardView optionSelectCardView;
    DefaultPickerListener pickerListener;
    private ProcessorsFactory.ProcessorType requestedFor;
    boolean isAudioList = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filepicker_option_layout, container, false);

        // The flag is read only on first creation and is not saved, so a recreated fragment keeps
        // the false default.
        if (savedInstanceState == null && getArguments() != null) {
            isAudioList = getArguments().getBoolean(REQUESTED_FOR_AUDIO);
        }

        optionSelectCardView = view.findViewById(R.id.optionSelecCardview);
        optionSelectCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until setPickerListener is called; the listener is not kept
                // across recreation.
                if (pickerListener != null) {
                    pickerListener.onOpenDefaultPicker();
                }
            }
        });
        return view;
    }

    public void setPickerListener(DefaultPickerListener pickerListener) {
        this.pickerListener = pickerListener;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Callback for the option card; the click handler checks it for null before calling it.
     */
    interface DefaultPickerListener {
        void onOpenDefaultPicker();
    }
}
