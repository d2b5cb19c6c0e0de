/*
 * Backs a ListView of file name strings with the same position-keyed selection as
 * OutputFileListAdapter, shown by row background colour instead of a checkbox. The list is held by
 * reference, and remove drops the first equal name and refreshes the view. Every selection change
 * calls notifyDataSetChanged so the visible rows redraw their colours.
 */
package com.draranor.audio_video_manager.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;

import java.util.ArrayList;

public class OutputListAdapter extends BaseAdapter {
    private ArrayList<String> fileList;
    private Context context;
    private SparseBooleanArray selectedItems;
    private LayoutInflater inflater;
    private int resourceId, fragmentId;

    public OutputListAdapter(Context context, int resourceId, ArrayList<String> fileList, int fragmentId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resourceId = resourceId;
        this.fileList = fileList;
        this.fragmentId = fragmentId;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int i) {
        return fileList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled view comes back with its old text and colour, so both are set again below
            // on every call.
            view = inflater.inflate(resourceId, null);
        }

        TextView textView = view.findViewById(R.id.audioNameTextView);

        textView.setText(fileList.get(i));

        Resources resources = context.getResources();
        // Selected rows take the accent colour and all others white; unselected positions are
        // absent from the array and read as false.
        if (selectedItems.get(i)) {
            view.setBackgroundColor(resources.getColor(R.color.colorAccent));
        } else {
            view.setBackgroundColor(resources.getColor(R.color.white));
        }
        return view;
    }

    public void remove(String item) {
        // ArrayList.remove(Object) deletes only the first entry equal to the given string.
        fileList.remove(item);
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // Flips the stored state: an absent position becomes selected, a selected one is cleared.
        selectView(position, !selectedItems.get(position));
    }

    public void removeSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        // Only true values are kept, so getSelectedCount equals the number of highlighted rows.
        if (value)
            selectedItems.put(position, value);
        else
            selectedItems.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItems;
    }

    public int getFragmentId() {
        return fragmentId;
    }
}
