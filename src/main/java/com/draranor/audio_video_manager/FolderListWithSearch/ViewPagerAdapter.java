/*
 * Serves the picker's pager pages from fragments that the host stores through the setters before
 * the pager asks for them. On newer Android (per Utilities) the alternate title list is used. Each
 * position's title is looked up in the primary list, and its index there chooses the fragment, so
 * a page is tied to its title, not its position. Index 0 is the file page, 1 the folder page, and
 * anything else, including a title absent from the primary list, the select page.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.Arrays;

/**
 * The picker's three pages: all files, folders and the system picker. Their order follows the
 * titles, which start with the system picker from Android 10 on.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final String[] tabTitles;
    private final String[] alternateTabTitles;
    private Fragment fileFragment;
    private FolderListFragment folderFragment;
    private SelectOptionFragment selectFragment;

    public ViewPagerAdapter(FragmentManager fragmentManager, String[] tabTitles, String[] alternateTabTitles) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabTitles = tabTitles;
        this.alternateTabTitles = alternateTabTitles;
    }

    private String[] getTitles() {
        return Utilities.isAboveAndroidNine() ? alternateTabTitles : tabTitles;
    }

    /**
     * getItem returns whatever is stored here, so the setters have to run before the pager first
     * asks for a page.
     */
    public void setFileFragment(Fragment fragment) {
        fileFragment = fragment;
    }

    public void setFolderFragment(FolderListFragment fragment) {
        folderFragment = fragment;
    }

    public void setSelectFragment(SelectOptionFragment fragment) {
        selectFragment = fragment;
    }

    public Fragment getFileFragment() {
        return fileFragment;
    }

    public Fragment getFolderFragment() {
        return folderFragment;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Example: if the alternate list puts the system picker title first, position 0 finds that
        // title at index 2 of tabTitles and returns selectFragment. Both arrays must use identical
        // strings for this match to work.
        switch (Arrays.asList(tabTitles).indexOf(getTitles()[position])) {
            case 0:
                return fileFragment;
            case 1:
                return folderFragment;
            default:
                return selectFragment;
        }
    }

    @Override
    public int getCount() {
        // The count and the titles come from the same list getItem maps from, so positions stay
        // consistent across the three methods.
        return getTitles().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitles()[position];
    }
}
