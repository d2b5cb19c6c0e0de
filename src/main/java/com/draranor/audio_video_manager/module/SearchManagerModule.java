/*
 * Base of the screens that list media: the storage permission, the options menu that searches,
 * sorts (ascending or descending) and orders (title, size, duration, last modified) the list, and
 * the system file picker (request code 111 for one file, 222 for several).
 */
package com.draranor.audio_video_manager.module;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager.activity.BaseActivity;

/**
 * Subclasses supply the list behaviour through the abstract callbacks. This base turns permission
 * results and menu picks into calls on them.
 */
public abstract class SearchManagerModule extends BaseActivity {
    /**
     * This code ties the permission result back to checkPermission; results that carry any other
     * code are ignored.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;
    protected boolean showingFolderList = true;
    protected String currentFragmentTitle = "";
    protected int currentFragmentPos;
    /**
     * onPrepareOptionsMenu reads this field, so a change shows only after the options menu is
     * invalidated.
     */
    protected boolean showFolderMenuIcon;
    /**
     * hideSortAndOrderOptionMenu sets this field and resetOptionMenu clears it; both then
     * invalidate the menu so onPrepareOptionsMenu applies it again.
     */
    private boolean sortAndOrderHidden;

    public enum ListType {
        FILES, FOLDERS
    }

    public abstract void permissionGranted();

    public abstract void permissionNotGranted();

    public abstract void showList(ListType listType);

    public abstract void reload(String term, OrderBy orderBy, String sortDirection);

    public abstract void sortIn(String sortDirection);

    public abstract void updateOrder(OrderBy orderBy);

    public abstract void performSearch(String term);

    /**
     * The default is false, so the picker asks for video unless a subclass overrides this.
     */
    protected boolean isAudioMode() {
        return false;
    }

    /**
     * Opens the picker for a single file, with request code 111.
     */
    public void openDefaultFilePicker() {
        openDefaultPicker(false);
    }

    /**
     * Reports at once when the permission is already held, else asks for it.
     */
    public void checkPermission() {
        // Only the read permission decides whether the request can be skipped.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissionGranted();
        } else {
            // The answer arrives in onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STORAGE_PERMISSION_REQUEST) return;
        // Only the first result, the read permission, decides; an empty result array counts as
        // denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) permissionGranted();
        else permissionNotGranted();
    }

    /**
     * The system picker for audio or video files.
     */
    public void openDefaultPicker(boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(isAudioMode() ? "audio/*" : "video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        // The result comes back with 222 when several files may be picked and 111 when only one
        // may be.
        startActivityForResult(intent, allowMultiple ? 222 : 111);
    }

    public void hideSortAndOrderOptionMenu() {
        sortAndOrderHidden = true;
        invalidateOptionsMenu();
    }

    public void resetOptionMenu() {
        sortAndOrderHidden = false;
        invalidateOptionsMenu();
    }

    /**
     * Only ids 11 and 1 change the title; any other id, or a missing action bar, leaves it as it
     * is.
     */
    public void updatePickerTitle(int fragmentId) {
        if (getSupportActionBar() == null) return;
        if (fragmentId == 11) getSupportActionBar().setTitle(R.string.files_txt);
        else if (fragmentId == 1) getSupportActionBar().setTitle(R.string.folder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_sort_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Both submitting and every change of text run performSearch, so clearing the field sends
        // "".
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                performSearch(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs again after each invalidateOptionsMenu, which is how the two flags take
        // effect.
        menu.findItem(R.id.action_sort).setVisible(!sortAndOrderHidden);
        menu.findItem(R.id.action_order).setVisible(!sortAndOrderHidden);
        menu.findItem(R.id.action_folder).setVisible(showFolderMenuIcon);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort_asc || id == R.id.action_sort_dsc) {
            // The subclass gets the text of a string resource, not an enum, for the direction.
            sortIn(getString(id == R.id.action_sort_asc ? R.string.action_asc : R.string.action_dsc));
        } else if (id == R.id.action_order_title || id == R.id.action_order_size
                || id == R.id.action_order_duration || id == R.id.action_order_modified) {
            // The guard above limits this to the four order items, so LAST_MODIFIED is reached
            // only for action_order_modified.
            updateOrder(id == R.id.action_order_title ? OrderBy.TITLE : id == R.id.action_order_size ? OrderBy.SIZE
                    : id == R.id.action_order_duration ? OrderBy.DURATION : OrderBy.LAST_MODIFIED);
        } else if (id == R.id.action_folder) {
            showList(ListType.FOLDERS);
        } else {
            // Items not handled here, and super's return value, pass through unchanged.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
