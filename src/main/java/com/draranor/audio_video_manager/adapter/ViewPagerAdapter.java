/*
 * Supplies the pages of a tabbed pager of output lists, one per tool's output folder. Positions 0
 * to 5 each create a new OutputListFragment whose arguments carry a folder name and a fragment id
 * equal to the position. The page count comes from the titles added through addFragment rather
 * than from the switch, so titles are added in the same tab order as the positions.
 */
package com.draranor.audio_video_manager.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.draranor.audio_video_manager.fragment.OutputListFragment;
import com.draranor.audio_video_manager.utilities.MetaData;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private Fragment getFragment(int position) {
        String defaultDir;
        int fragmentId;
        // One position a tool's output folder, in the order of the outputs screen's tabs.
        switch (position) {
            case 0:
                defaultDir = MetaData.AUDIO_CUTTER_DIR;
                fragmentId = 0;
                break;
            case 1:
                defaultDir = MetaData.AUDIO_CONVERTER_DIR;
                fragmentId = 1;
                break;
            case 2:
                defaultDir = MetaData.AUDIO_MERGER_DIR;
                fragmentId = 2;
                break;
            case 3:
                defaultDir = MetaData.VIDEO_TO_AUDIO_DIR;
                fragmentId = 3;
                break;
            case 4:
                defaultDir = MetaData.VIDEO_CONVERTER_DIR;
                fragmentId = 4;
                break;
            case 5:
                defaultDir = MetaData.VIDEO_CUTTER_DIR;
                fragmentId = 5;
                break;
            default:
                return null;
        }
        // The id passed on always equals the position, for example position 3 gives the
        // video-to-audio folder with id 3.
        return getFragment(defaultDir, fragmentId);
    }

    private Fragment getFragment(String defaultDir, int fragId) {
        // The folder and id travel as arguments because a Fragment's arguments survive its
        // recreation by the FragmentManager.
        Bundle arguments = new Bundle();
        arguments.putString("FOLDER_NAME", defaultDir);
        arguments.putInt("FRAGMENT_ID", fragId);
        Fragment fragment = new OutputListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Fragment getItem(int i) {
        // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so a
        // new fragment is not built on every swipe.
        return getFragment(i);
    }

    @Override
    public int getCount() {
        // Counts titles, so each addFragment call adds one page.
        return mFragmentTitleList.size();
    }

    // add a tab title to the list
    public void addFragment(String title) {
        mFragmentTitleList.add(title);
    }

    // return the title to show at Tabs
    @Override
    public CharSequence getPageTitle(int i) {
        return mFragmentTitleList.get(i);
    }
}
