/*
 * Backs a grid of app choices: bindAppList supplies the PackageManager and ResolveInfo list,
 * getView turns each entry into a cell with its icon and label, and a tap on a cell passes that
 * entry to every registered Listener. Entries whose icon or label cannot be resolved still hold a
 * position, but their cell is hidden. Until bindAppList is called the list is empty, so the grid
 * shows nothing.
 */
package com.draranor.audio_video_manager.usecase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppChoiceAdapter extends BaseAdapter {

    // Data
    private List<ResolveInfo> appList = new ArrayList<>();
    /**
     * Needed by loadIcon and loadLabel in getView and handed on to listeners; it stays null until
     * bindAppList runs.
     */
    private PackageManager pm;
    private Context context;

    // Listeners
    private Set<AppChoiceAdapter.Listener> mListeners = new HashSet<>(1);

    public AppChoiceAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list reference itself rather than a copy, then asks the grid to redraw so
     * getCount and getView see the new data.
     */
    public void bindAppList(PackageManager pm, List<ResolveInfo> appList) {
        this.pm = pm;
        this.appList = appList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list passed to bindAppList counts as empty.
        return appList == null ? 0 : appList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The label, icon and visibility are set for this position on every call; only the view
        // itself is reused.
        // The bundled app icon is the fallback in case neither lookup below succeeds.
        Drawable appIcon = context.getDrawable(R.drawable.app_icon);
        boolean lookupFailed = false;
        String appName;


        // The icon comes from the package manager first; if that throws, the entry's icon resource
        // id is loaded through this adapter's own context, and if that also throws the cell will
        // be hidden.
        try {
            appIcon = appList.get(position).loadIcon(pm);
        } catch (Exception e) {
            try {
                appIcon = context.getDrawable(appList.get(position).icon);
            } catch (Exception e1) {
                e1.printStackTrace();
                lookupFailed = true;
            }
        }

        try {
            appName = String.valueOf(appList.get(position).loadLabel(pm));
        } catch (Exception e) {
            try {
                appName = context.getString(appList.get(position).labelRes);
            } catch (Exception e1) {
                e1.printStackTrace();
                appName = "";
                lookupFailed = true;
            }
        }

        // A recycled cell is reused as is; only a missing one is inflated, and without a parent.
        if (v == null)
            v = inf.inflate(R.layout.grid_menu_item, null);
        TextView name = v.findViewById(R.id.app_name);
        ImageView icon = v.findViewById(R.id.app_icon);

        try {
            name.setText(appName);
            icon.setImageDrawable(appIcon);
        } catch (Exception e1) {
        }

        // A cell is hidden only when both steps of an icon or label lookup threw; a recycled cell
        // is made visible again when its new entry resolves.
        v.setVisibility(lookupFailed ? View.GONE : View.VISIBLE);

        // A fresh click listener replaces any earlier one on a recycled view; it reads appList at
        // click time, so it reports the entry at this position in whatever list is bound then.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify Listeners
                for (AppChoiceAdapter.Listener listener : AppChoiceAdapter.this.mListeners) {
                    listener.onAppSelected(
                            AppChoiceAdapter.this.pm,
                            appList.get(position)
                    );
                }
            }
        });
        return v;
    }

    /**
     * Listeners are kept in a set, so registering the same one twice still notifies it only once
     * per tap.
     */
    public void registerListener(AppChoiceAdapter.Listener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(AppChoiceAdapter.Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Interface for dealing with user interactions
     */
    public interface Listener {
        void onAppSelected(PackageManager pm, ResolveInfo app);
    }

}
