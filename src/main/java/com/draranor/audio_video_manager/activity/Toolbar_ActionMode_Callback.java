/*
 * Drives the outputs list's contextual action bar. It inflates the delete and share menu, and on
 * either action hands the adapter's selected ids to the fragment's listener. When the mode ends it
 * clears the adapter's selection and tells the listener to drop its action mode reference; the
 * mode is not finished here after an action.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.adapter.OutputFileListAdapter;
import com.draranor.audio_video_manager.fragment.OutputListFragment;

/**
 * The action mode of the outputs list while rows are selected: delete or share them.
 */
public class Toolbar_ActionMode_Callback implements ActionMode.Callback {
    private final OutputListFragment.ActionModeListener listener;
    private final OutputFileListAdapter adapter;

    public Toolbar_ActionMode_Callback(Context context, OutputListFragment.ActionModeListener listener, OutputFileListAdapter adapter) {
        this.listener = listener;
        this.adapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.output_action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false tells the framework the menu was not changed on this call.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The listener receives the ids selected at the moment of the click.
            listener.deleteRows(adapter.getSelectedIds());
            return true;
        }
        if (item.getItemId() == R.id.action_share) {
            listener.shareFiles(adapter.getSelectedIds());
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing here covers every way the mode ends, including Back, so no rows stay marked
        // afterwards.
        adapter.removeSelection();
        listener.setNullToActionMode();
    }
}
