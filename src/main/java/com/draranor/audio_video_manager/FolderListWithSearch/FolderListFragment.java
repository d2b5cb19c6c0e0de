/*
 * Shows a media list in two levels inside a child container: first a folder list, then the files
 * of a clicked folder, which are pushed onto the child back stack. Both levels are MRListFragment
 * instances. Each is built with a Bundle of flags and set to call back into this fragment, which
 * passes every callback on to an outer listener. That listener comes from the attaching context or
 * from the setter. The multi-selection and audio flags are read in onCreateView from saved state
 * or arguments and written again in onSaveInstanceState. A back press is handled by popping one
 * child level.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.FolderListWithSearch.MRListFragment.FragmentOnItemClickListener;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

public class FolderListFragment extends Fragment implements MRListFragment.FragmentOnItemClickListener {

    /**
     * True while the folder level is on top; onCreateView recomputes it from the child back stack,
     * and onFolderClicked sets it false.
     */
    private boolean isfolderShowing = true;
    /**
     * Outer receiver of every forwarded callback; when it is null, each forwarding method does
     * nothing or returns 0 or false.
     */
    MRListFragment.FragmentOnItemClickListener itemClickListener;
    boolean multiSelection = true;
    /**
     * Only written into the saved state under FRAGMENT_ID; the child lists get their own ids, 1
     * for folders and 2 for a folder's files.
     */
    private int fragmentId = 1921;
    private String tag = "fragment_tag";
    public boolean isrequestedforAudio = false;
    private ProcessorsFactory.ProcessorType requestedFor;
    /**
     * Set by handleDoubleClick and cleared 500 ms later, so further folder clicks inside that
     * window are dropped.
     */
    private boolean clickOnProgress = false;


    public static final String ISMULTISELECTION = "IS_MULTI_SELECTION";
    public static final String REQUESTED_FOR_AUDIO = "IS_AUDIO_LIST";


    /**
     * Replace swaps out whatever list is in the container; with addToBackStack set, backpressed
     * can pop back to the replaced level.
     */
    private void addFragmentToContainer(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.folder_fragment_container, fragment, tag);
        if (addToBackStack) fragmentTransaction.addToBackStack(tag);
        // commit throws IllegalStateException after state has been saved, so then the change is
        // committed allowing state loss; it may be lost on restore.
        if (fragmentManager.isStateSaved()) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    /**
     * The Bundle keys are the arguments MRListFragment reads. Turning off the context listener and
     * passing this fragment routes the child's callbacks here rather than to the activity.
     */
    private Fragment getFragment(String name, String searchPattern, int id, boolean showFolders,
                                 boolean multiSelection) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_FOLDER", showFolders);
        bundle.putBoolean(REQUESTED_FOR_AUDIO, isrequestedforAudio);
        bundle.putString("FOLDER_NAME", name);
        bundle.putString("SEARCH_TERM", searchPattern);
        bundle.putInt("FRAGMENT_ID", id);
        bundle.putBoolean(ISMULTISELECTION, multiSelection);
        MRListFragment mrListFragment = new MRListFragment();
        mrListFragment.setTakeListenerFromContext(false);
        mrListFragment.setFragmentOnItemClickListener(this);
        mrListFragment.setArguments(bundle);

        setIsfolderShowing(!showFolders);
        return mrListFragment;
    }

    private void handleDoubleClick() {
        clickOnProgress = true;
        // The reset is posted rather than done at once, so the flag stays up for 500 ms after each
        // accepted click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickOnProgress = false;

            }
        }, 500);
    }

    /**
     * Returns true when it used the press to pop one child level, from files back to folders.
     * Returns false when detached or already at the folder level, so the caller handles the press.
     * The pop is immediate, so the folder list is back on top when this returns.
     */
    public boolean backpressed() {
        if (!isAdded()) return false;
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
            return true;
        } else return false;

    }

    /**
     * The container only ever receives MRListFragment instances from getFragment, so the cast
     * holds; the result is null before onCreateView has added a list.
     */
    public MRListFragment getCurrentFragment() {
        return (MRListFragment) getChildFragmentManager().findFragmentById(R.id.folder_fragment_container);
    }

    @Override
    public int getSelectionCount(String fromPath) {
        // Like the other overridden callbacks here, this only forwards to the outer listener,
        // returning the neutral value when none is set.
        return itemClickListener != null ? itemClickListener.getSelectionCount(fromPath) : 0;
    }

    @Override
    public int getTotalSelectionCount() {
        return itemClickListener != null ? itemClickListener.getTotalSelectionCount() : 0;
    }

    public FragmentOnItemClickListener getmFragmentOnItemClickListener() {
        return itemClickListener;
    }

    @Override
    public void hideAllSelectionCheck() {
        if (itemClickListener != null) itemClickListener.hideAllSelectionCheck();
    }

    @Override
    public void hideSortAndOrderMenu() {
        if (itemClickListener != null) itemClickListener.hideSortAndOrderMenu();
    }

    public boolean isIsfolderShowing() {
        return isfolderShowing;
    }

    @Override
    public boolean isMediaSelected(String mediaPath) {
        return itemClickListener != null ? itemClickListener.isMediaSelected(mediaPath) : false;

    }

    @Override
    public boolean isMergingAudio() {
        return itemClickListener != null ? itemClickListener.isMergingAudio() : false;
    }

    @Override
    public boolean isValidSelection() {
        return itemClickListener != null ? itemClickListener.isValidSelection() : false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement FragmentOnItemClickListener, or this cast throws
        // ClassCastException during attach.
        itemClickListener = (FragmentOnItemClickListener) context;
    }

    @Override
    public void onAudioSelected(MediaFile mediaFile) {
        if (itemClickListener != null) itemClickListener.onAudioSelected(mediaFile);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.folder_list_fragment, container, false);

        if (savedInstanceState == null) {
            // On first creation there is no saved state, so the flags come from the arguments
            // supplied by the creator; missing keys default to multi-selection on and audio off.
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            multiSelection = savedInstanceState.getBoolean(ISMULTISELECTION, true);
            isrequestedforAudio = savedInstanceState.getBoolean(
                    REQUESTED_FOR_AUDIO, false);
        }
        // A fresh folder list is added only when no child was restored, so after recreation the
        // list that was showing stays, with its back stack.
        if (getChildFragmentManager().findFragmentById(R.id.folder_fragment_container) == null) {
            Fragment fragment = getFragment("", "", 1, true, multiSelection);
            addFragmentToContainer(fragment, "folder_list", false);
        }
        // Zero back-stack entries means only the folder list, which was added without a back-stack
        // entry, is in the container.
        isfolderShowing = getChildFragmentManager().getBackStackEntryCount() == 0;
        return root;
    }

    @Override
    public void onDefaultFilePickerSelected() {

        if (itemClickListener != null) itemClickListener.onDefaultFilePickerSelected();
    }

    @Override
    public void onFolderClicked(String folderPath) {
        // Drops a click that arrives within 500 ms of the previous accepted one.
        if (clickOnProgress) return;
        handleDoubleClick();
        // Adds a trailing slash, e.g. "/sdcard/Music" becomes "/sdcard/Music/". An empty path is
        // left as it is, since lastIndexOf gives -1, which equals length - 1.
        if (folderPath.lastIndexOf('/') != folderPath.length() - 1) folderPath += "/";
        // Every single quote becomes an underscore, e.g. "/sdcard/Rock'n'Roll/" becomes
        // "/sdcard/Rock_n_Roll/", so FOLDER_NAME never holds a quote.
        folderPath = folderPath.replace('\'', '_');
        Fragment fragment = getFragment(folderPath, "", 2, false, multiSelection);
        // Goes on the back stack so that backpressed can return to the folder list.
        addFragmentToContainer(fragment, "audio_list", true);
        isfolderShowing = false;
    }

    @Override
    public void onMediaSelectionChanged(MediaFile mediaFile, boolean added) {
        if (itemClickListener != null) itemClickListener.onMediaSelectionChanged(mediaFile, added);
    }

    @Override
    public void onMediaSelectionChanged(VideoFile videoFile, boolean added) {
        if (itemClickListener != null) itemClickListener.onMediaSelectionChanged(videoFile, added);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("FRAGMENT_ID", fragmentId);
        outState.putBoolean(REQUESTED_FOR_AUDIO, isrequestedforAudio);
        // Always saved as true; onCreateView reads only the multi-selection and audio flags back.
        outState.putBoolean("IS_FOLDER", true);
        outState.putBoolean(ISMULTISELECTION, multiSelection);
    }

    @Override
    public void onVideoSelected(MediaFile mediaFile) {
        if (itemClickListener != null) itemClickListener.onVideoSelected(mediaFile);
    }

    public void setIsfolderShowing(boolean isfolderShowing) {
        this.isfolderShowing = isfolderShowing;
    }

    /**
     * Replaces the listener taken in onAttach; if this is called before attach, onAttach
     * overwrites it.
     */
    public void setmFragmentOnItemClickListener(FragmentOnItemClickListener mFragmentOnItemClickListener) {
        this.itemClickListener = mFragmentOnItemClickListener;
    }

    @Override
    public void showAllSelectionCheck() {
        if (itemClickListener != null) itemClickListener.showAllSelectionCheck();
    }

    @Override
    public void showGlobalSearchList(String searchPattern) {
        if (itemClickListener != null) itemClickListener.showGlobalSearchList(searchPattern);

    }

    @Override
    public void showPrePurchaseDialog() {
        if (itemClickListener != null) itemClickListener.showPrePurchaseDialog();

    }

    @Override
    public void showSortAndOrderMenu() {
        if (itemClickListener != null) itemClickListener.showSortAndOrderMenu();

    }

    @Override
    public void updateCrossPromoVisibility(boolean visible) {
        if (itemClickListener != null) itemClickListener.updateCrossPromoVisibility(visible);
    }

    @Override
    public void updateFilePickerModeTitle(int fragmentId) {
        if (itemClickListener != null) itemClickListener.updateFilePickerModeTitle(fragmentId);
    }

    @Override
    public void updateFolderOptionMenu(int fragmentId) {
        if (itemClickListener != null) itemClickListener.updateFolderOptionMenu(fragmentId);
    }

    @Override
    public void updateSelectAllCheck(boolean selectAll) {
        if (itemClickListener != null) itemClickListener.updateSelectAllCheck(selectAll);
    }
}
