/*
 * Backs a storage-location chooser list with one row per path, each with a radio button, and
 * reports the picked path through Listener. The checked row is tracked by selectedPosition. It
 * starts at the first bound row whose path contains the current location and afterwards changes
 * only when a pick is confirmed. Row 0 is picked directly, while later rows need their volume
 * mounted and a warning dialog accepted first. Paths under the primary external storage directory
 * are labelled internal storage, and all others SD card.
 */
package com.draranor.audio_video_manager.settings;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.utilities.DialogActionListener;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.util.List;

public class StorageListAdapter extends BaseAdapter {
    Context context;
    /**
     * -1 means no row is chosen yet; getView fills it in lazily the first time a row matching
     * currentSelected is bound.
     */
    int selectedPosition = -1;
    private int layout;
    List<String> storageLocations;
    private String currentSelected, internalStorage;
    Listener mListener;

    public StorageListAdapter(@NonNull Context context, int resource, String currentSelected,
                              List<String> storageLocations, Listener listener) {
        super();

        this.context = context;
        this.layout = resource;
        this.currentSelected = currentSelected;
        this.storageLocations = storageLocations;
        // Prefix used in getView to tell internal paths from the rest.
        this.internalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return this.storageLocations.size();
    }

    @Override
    public Object getItem(int i) {
        return this.storageLocations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final View view;
        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(this.layout, parent, false);
        } else {
            view = convertView;
        }
        final TextView storageName = view.findViewById(R.id.storage_name);
        final TextView storagePath = view.findViewById(R.id.storage_path);
        final RadioButton button = view.findViewById(R.id.radioButton);
        String path = storageLocations.get(position);
        // Once set, later matching rows are ignored, so only the first matching row bound gets the
        // check.
        if (selectedPosition == -1 && path.contains(currentSelected)) {
            selectedPosition = position;
        }

        String shownPath = "";
        // Example: with internalStorage "/storage/emulated/0", the path
        // "/storage/emulated/0/Music" is shown as "/Internal Storage/Music".
        if (path.indexOf(internalStorage) == 0) {
            storageName.setText("Internal Storage");
            shownPath = "/Internal Storage" +  path.substring(internalStorage.length());
        } else {
            storageName.setText("Sd Card");
            // Everything before "Android" is dropped, so "/storage/ABCD-1234/Android/data/x" shows
            // as "/Sd Card/Android/data/x". A path without "Android" gives index -1, and substring
            // throws.
            shownPath = "/Sd Card/" + path.substring(path.indexOf("Android"));
            shownPath.replace(internalStorage, "Sd Card");
        }

        storagePath.setText(shownPath);
        // Rows are recycled, so the checked state is set explicitly both ways.
        if (position != selectedPosition) {
            button.setChecked(false);
        } else {
            button.setChecked(true);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows after position 0 are treated as external storage and need their own volume
                // mounted; the button is unchecked so the UI matches selectedPosition.
                if (position > 0 && !isExternalStorageWritable(new File(path))) {
                    button.setChecked(false);
                    Toast.makeText(context, "External Storage Is Not Writable", Toast.LENGTH_SHORT).show();
                } else {

                    if (position > 0) {
                        // The selection changes only on the positive button. The negative button
                        // unchecks the radio button the tap had already checked.
                        Utilities.showGeneralDialog(context,
                                context.getString(R.string.warning_txt),
                                context.getString(R.string.app_uninstalling_warning),
                                new DialogActionListener() {
                                    @Override
                                    public void onNegBtnClicked() {
                                        button.setChecked(false);
                                    }

                                    @Override
                                    public void onPosBtnClicked() {
                                        selectedPosition = position;
                                        // Rebinding every row unchecks the previously selected
                                        // one.
                                        notifyDataSetChanged();
                                        if (mListener != null) {
                                            mListener.onStorageLocationSelected(storageLocations.get(selectedPosition));
                                        }
                                    }
                                });
                    } else {
                        selectedPosition = position;
                        notifyDataSetChanged();
                        if (mListener != null) {
                            mListener.onStorageLocationSelected(storageLocations.get(selectedPosition));
                        }
                    }
                }

            }
        });


        return view;
    }

    public interface Listener {
        void onStorageLocationSelected(String path);
    }

    public boolean isExternalStorageWritable(File location) {
        // Looks up the mount state of the volume that holds the given location.
        String state = Environment.getExternalStorageState(location);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }
}
