/*
 * Builds a chooser view with two app grids, a recommended one and a general one, each backed by
 * its own AppChoiceAdapter. bindApplications fills both and decides which grids and headings show;
 * this view registers itself on both adapters. The first tap in either grid unregisters it from
 * both and forwards the chosen app to this view's own listeners. Calling bindApplications again is
 * what re-enables selection.
 */
package com.draranor.audio_video_manager.usecase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomFileChooserView implements AppChoiceAdapter.Listener {

    private final View mRootView;
    private GridView menuGrid;
    private GridView recommendedGrid;
    private LayoutInflater inflater;
    private AppChoiceAdapter adapter;
    private Set<CustomFileChooserView.Listener> mListeners = new HashSet<>();
    private AppChoiceAdapter recommendedGridAdapter;
    private TextView recommendedTxtView;
    private TextView otherTxtView;

    public CustomFileChooserView(Context ctx) {

        this.inflater = LayoutInflater.from(ctx);
        // Inflated without a parent, so the view appears only once the caller places getRootView()
        // into a layout.
        mRootView = this.inflater.inflate(R.layout.custom_chooser_layout, null, false);

        recommendedGrid = getRootView().findViewById(R.id.recommended_app_grid);
        recommendedGridAdapter = new AppChoiceAdapter(getContext());
        recommendedGrid.setAdapter(recommendedGridAdapter);

        menuGrid = getRootView().findViewById(R.id.app_choice_grid_view);
        adapter = new AppChoiceAdapter(getContext());
        menuGrid.setAdapter(adapter);

        recommendedTxtView = getRootView().findViewById(R.id.recommended_text_vew);
        otherTxtView = getRootView().findViewById(R.id.other_text_view);
    }


    private Context getContext() {
        return getRootView().getContext();
    }

    public void bindApplications(PackageManager pm, List<ResolveInfo> availableAppInfoList
            , List<ResolveInfo> recommendedApps) {

        adapter.bindAppList(pm, availableAppInfoList);
        adapter.registerListener(this);

        // The "other" heading shows only when both lists are non-empty: an empty recommended list
        // hides it here, and an empty available list hides it below even if it was just made
        // visible.
        if (recommendedApps == null || recommendedApps.isEmpty()) {
            recommendedGrid.setVisibility(View.GONE);
            recommendedTxtView.setVisibility(View.GONE);
            otherTxtView.setVisibility(View.GONE);
        } else {
            recommendedGrid.setVisibility(View.VISIBLE);
            recommendedTxtView.setVisibility(View.VISIBLE);
            otherTxtView.setVisibility(View.VISIBLE);
            recommendedGridAdapter.bindAppList(pm, recommendedApps);
            recommendedGridAdapter.registerListener(this);

        }

        if (availableAppInfoList == null || availableAppInfoList.isEmpty()) {
            otherTxtView.setVisibility(View.GONE);
            menuGrid.setVisibility(View.GONE);
        } else {
            menuGrid.setVisibility(View.VISIBLE);
        }
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * Unregistering first means later taps in either grid no longer reach this view's listeners
     * until bindApplications registers it again.
     */
    @Override
    public void onAppSelected(PackageManager pm, ResolveInfo app) {
        // Both grids stop reporting to this view after a selection.
        adapter.unregisterListener(this);
        recommendedGridAdapter.unregisterListener(this);

        //Notify Listener
        for (CustomFileChooserView.Listener listener : mListeners) {
            listener.onAppSelected(pm, app);
        }
    }

    /**
     * Set-backed, so a listener registered twice is notified only once.
     */
    public void registerListener(CustomFileChooserView.Listener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(CustomFileChooserView.Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Interface for dealing with user interactions
     */
    public interface Listener {
        void onAppSelected(PackageManager pm, ResolveInfo app);
    }
}
