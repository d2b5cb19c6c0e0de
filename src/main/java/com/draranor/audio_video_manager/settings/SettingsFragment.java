/*
 * Shows the settings screen with language and storage-location rows and a home button, and keeps
 * the shown storage path in step with the saved one. The host context must implement Listener,
 * because onAttach casts it. Language taps go to that listener, while storage taps open the
 * Utilities chooser, whose callback passes MetaData.APP_DIRECTORY to onLocationChanged.
 * onCreateView shows the location saved in SharedPref. onResume swaps in the default location when
 * the current directory cannot be created or written, saves it in each store and refreshes the
 * label.
 */
package com.draranor.audio_video_manager.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.utilities.DirHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;

public class SettingsFragment extends Fragment {
    private final String TAG = "SETTINGS_FRAG";
    private LinearLayout storageLocationSettings, languageSettings;
    private View rootView;
    private String storageLocation;
    private TextView storageLocationTxtView;
    private DirHandler dirHandler;
    private ImageButton homeBtn;


    public interface Listener {
        void onLanguageOptionSelected();
    }

    public interface StorageLocationListener {
        void onStorageLocationChanged();
    }

    private Listener mListener;

    private View.OnClickListener getHomeBtnListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ComponentActivity activity = getActivity();
                if (activity != null) {
                    // Home goes back through the activity's back handling; once the fragment is
                    // detached the tap does nothing.
                    activity.onBackPressed();
                }
            }
        };
    }

    private void onLanguageOptionSelected() {
        if (mListener != null) {
            mListener.onLanguageOptionSelected();
        }
    }


    private void onStorageOptionSelected() {
        Utilities.showStorageLocationChooser(getActivity(), new StorageLocationListener() {
            @Override
            public void onStorageLocationChanged() {
                // Reads the shared MetaData.APP_DIRECTORY when the chooser calls back, so the
                // label shows whatever that field holds at that moment.
                SettingsFragment.this.onLocationChanged(MetaData.APP_DIRECTORY);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement Listener.
        mListener = (Listener) context;
        // Created here because onCreateView calls onLocationChanged, which uses dirHandler.
        dirHandler = new DirHandler(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        languageSettings = rootView.findViewById(R.id.language_settings);
        languageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLanguageOptionSelected();
            }
        });
        storageLocationSettings = rootView.findViewById(R.id.storage_location_settings);
        storageLocationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStorageOptionSelected();
            }
        });
        homeBtn = rootView.findViewById(R.id.home_btn);
        homeBtn.setOnClickListener(getHomeBtnListener());

        storageLocationTxtView = rootView.findViewById(R.id.storage_location);
        storageLocation = SharedPref.getStorageLocation(rootView.getContext());
        onLocationChanged(storageLocation);
        return rootView;
    }

    /**
     * Stores the path and runs the directory check even before the view exists; the label is
     * updated only once onCreateView has found it.
     */
    public void onLocationChanged(String newLocation) {
        this.storageLocation = newLocation;
        dirHandler.checkAndRenameMainDir();
        if (storageLocationTxtView!=null){
            storageLocationTxtView.setText(newLocation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(storageLocation!=null){

            File storageLocationDirectory = new File(storageLocation);
            try {
                // mkdirs reports failure by returning false, so the exists/canWrite test below is
                // what decides whether to fall back.
                storageLocationDirectory.mkdirs();
            } catch (Exception e) {

            }

            // Example: a saved location on a removed card fails exists(). The default location is
            // then written to MetaData, SharedPref and Utilities before the label is refreshed.
            if(!(storageLocationDirectory.exists() && storageLocationDirectory.canWrite())){
                storageLocation = Utilities.getDefaultStorageLocation();
                MetaData.APP_DIRECTORY = storageLocation;

                SharedPref.updateStorageLocation(getActivity(), storageLocation);
                Utilities.updateStorageLocation();

                onLocationChanged(storageLocation);
            }

        }

    }
}
