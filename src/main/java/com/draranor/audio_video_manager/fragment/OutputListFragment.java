/*
 * Lists the media files whose path contains a given folder name, loaded from MediaStore through a
 * framework CursorLoader whose id is the fragment id passed in the arguments. onCreateView reads
 * the arguments and builds the RecyclerView and adapter, onActivityCreated starts the loader in
 * last-modified descending order, and onLoadFinished hands the cursor to the adapter and keeps it
 * in data. Taps either play a file or, while an action mode is open, toggle selection. The host
 * activity, which must implement ActionModeListener, routes delete and share actions back into
 * deleteRows and shareFiles, and these read positions from that same cursor; search, ordering and
 * sort direction changes all restart the loader.
 */
package com.draranor.audio_video_manager.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.Toolbar_ActionMode_Callback;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.OutputFileListAdapter;
import com.draranor.audio_video_manager.adapter.RecyclerViewListener;
import com.draranor.audio_video_manager.model.OutputFile;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.cyvirex.promolab.MRCrossBannerController;

import java.util.ArrayList;

public class OutputListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Doubles as the loader id and as the code compared against the recent processor type in
     * canShowCrossPromo.
     */
    private int fragmentId;
    /**
     * A MediaStore column name used as the sort column; it is set only through the orderBy helper
     * methods.
     */
    private String order;
    private String folderName;
    /**
     * Matched as a substring directly after folderName in the file path; empty means every file
     * under the folder.
     */
    private String mSearchTerm = "";
    /**
     * Appended after order with a space to form the loader's sort clause.
     */
    private String sortIn;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private OutputFileListAdapter fileAdapter;
    /**
     * The last non-empty cursor delivered to onLoadFinished; adapter positions are used directly
     * as positions in it.
     */
    private Cursor data;
    private View view;
    private ProgressBar loadingIndicator;
    /**
     * Non-null while the contextual action bar is open; tap handling checks it to choose between
     * selecting and playing.
     */
    public ActionMode mActionMode;
    private OutputListFragment.ActionModeListener mActionModeListener;
    private KPBannerController mKpBannerController;

    /**
     * This method will send the file uri to firebase to debug.
     *
     * @param uri  : output file uri
     * @param path : path of the file
     * @param type : mime type of the file
     */
    private void letUsKnowTheProblem(String uri, String path, String type) {
        Bundle bundle = new Bundle();
        try {
            bundle.putString("Output_crased_for_uri", uri);
            bundle.putString("Output_crased_for_path", path);
            bundle.putString("Output_crased_for_type", type);
            // A failure while getting the analytics instance or logging is caught and printed, so
            // it does not propagate out of playTheFile's error branch.
            FirebaseAnalytics.getInstance(getContext()).logEvent("user_clicked_record", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will return mime type of the file for the url provided.
     *
     * @param url : Url of the file
     * @return: Return mime type of the file as a string.
     */
    private String getMimeType(String url) {
        String type = null;
        // Takes the extension from the path, for example "mp4" from a path ending in ".mp4";
        // getMimeTypeFromExtension returns null for an extension it does not know, so the result
        // may be null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private String getMimeTypeFromCursor(Cursor cursor) {
        // Reads the MIME type MediaStore stored for the row at the cursor's current position, so
        // the caller must have positioned the cursor first.
        return cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    /**
     * This method will play the file for given position.
     *
     * @param pos : position of the file that will be played.
     */
    private void playTheFile(final int pos) {
        // Positions the shared cursor so that OutputFile and the MIME lookups below read this row.
        this.data.moveToPosition(pos);
        OutputFile outputFile = new OutputFile(this.data);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Grants the viewing app read access to the content URI for this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri outFileUri = outputFile.getFileUri();

        try {
            // The first attempt uses a MIME type guessed from the path's extension; if no activity
            // can handle it, startActivity throws and the second attempt uses the MediaStore MIME
            // column instead.
            intent.setDataAndType(outFileUri, getMimeType(data.getString(data.getColumnIndex(MediaStore.MediaColumns.DATA))));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            try {
                intent.setDataAndType(outFileUri, getMimeTypeFromCursor(data));
                getActivity().startActivity(intent);
            } catch (Exception ex) {
                // Both attempts failed: the user gets a short error toast, and the row's URI, path
                // and stored MIME type are logged.
                Toast.makeText(getContext(), getActivity().getResources().getString(R.string.error_opening_file), Toast.LENGTH_SHORT).show();
                // send the file uri to debug why opening it didn't work
                letUsKnowTheProblem("" + outputFile.getFileUri(), "" + data.getString(data.getColumnIndex(MediaStore.MediaColumns.DATA)), "" + getMimeTypeFromCursor(data));
            }
        }
    }

    /**
     * This method will restart the loader.
     */
    private void restartLoader() {
        // restartLoader discards the current load and queries again with the current search term,
        // order and sortIn, unlike initLoader, which reuses an existing loader.
        getActivity().getLoaderManager().restartLoader(fragmentId, null, this);
    }

    private void setOrder(OrderBy orderBy) {
        switch (orderBy) {
            case TITLE:
                orderByTitle();
                break;

            case DURATION:
                orderByDuration();
                break;

            case SIZE:
                orderBySize();
                break;

            case LAST_MODIFIED:
                orderByLastModified();
                break;

            // Any value not handled above falls back to title ordering.
            default:
                orderByTitle();
        }
    }

    /**
     * This method will load all the files that are filtered by search string and folder name.
     */
    private void loadFiles() {
        // The default view is newest first: the last-modified column with the descending sort
        // string.
        orderByLastModified();
        sortIn = getResources().getString(R.string.action_dsc);
        // initLoader reuses a loader that already has this id, so returning to the fragment does
        // not necessarily run a new query.
        getActivity().getLoaderManager().initLoader(fragmentId, null, OutputListFragment.this);
    }

    /**
     * This method will handle the list items for passed ActionMode.
     */
    private void onListItemSelect(int position) {
        // The adapter tracks selection; this method only opens or closes the action mode to match
        // its count.
        fileAdapter.toggleSelection(position);//Toggle the selection
        boolean hasCheckedItems = fileAdapter.getSelectedCount() > 0;//Check if any items are already selected or not
        // The action mode starts on the first selected item and finishes when the last one is
        // cleared. finish() here does not reset mActionMode; setNullToActionMode or
        // dismissActionMode does that.
        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(new Toolbar_ActionMode_Callback(getActivity(), mActionModeListener, fileAdapter));
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        // The title is the current count, e.g. "2 selected" after two items are toggled on.
        if (mActionMode != null)
            //set action mode title on item selection
            mActionMode.setTitle(fileAdapter.getSelectedCount() + " selected");
    }

    /**
     * This method will set up the recycler view for displaying all the files.
     */
    private void setRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // fragmentId must already be read from the arguments because the adapter receives it here.
        fileAdapter = new OutputFileListAdapter(getContext(), fragmentId);
        mRecyclerView.setAdapter(fileAdapter);

        mRecyclerView.addOnItemTouchListener(
                new RecyclerViewListener(getContext(), mRecyclerView, new RecyclerViewListener.ClickListener() {
                    @Override
                    public void onClick(View view, final int position) {
                        // If ActionMode not null select item
                        data.moveToPosition(position);
                        // In action mode a tap toggles selection, otherwise it plays the file; a
                        // long press always toggles, which is what opens the action mode.
                        if (mActionMode != null)
                            onListItemSelect(position);
                        else
                            playTheFile(position);
                    }


                    @Override
                    public void onLongClick(View view, int position) {
                        onListItemSelect(position);
                    }
                })
        );
    }

    public static void shareMultiple(ArrayList<Uri> files, Context context) {
        // A single URI uses ACTION_SEND with that URI in EXTRA_STREAM, and any other count uses
        // ACTION_SEND_MULTIPLE with the list.
        String intentAction = (files.size() == 1) ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE;
        Intent intent = new Intent(intentAction);
        intent.setType("*/*");
        if (files.size() == 1)
            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        else
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        context.startActivity(Intent.createChooser(intent, "Share via"));
    }

    private void showKPBannerAd() {
        try {
            // Builds the banner controller with both network ids and the ad priority from
            // Utilities, attached to the ad_holder view. Any exception leaves mKpBannerController
            // null, which the lifecycle methods check for.
            mKpBannerController = new KPBannerController.Builder(getContext())
                    .setAdmobBannerId(Utilities.getBannerId(getContext(), true))
                    .setFanBannerId(Utilities.getBannerId(getContext(), false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(getContext(), false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(getContext()))
                    .setBannerHolder(view.findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canShowCrossPromo() {
        int crossPromoFileActivityId = 0;
        ProcessorsFactory.ProcessorType processorType = SharedPref.getRecentProcessorType(getContext());
        // Maps the most recently used processor to a code from 1 to 4, or 0 for any other type.
        switch (processorType) {
            case AUDIO_CONVERTER:
                crossPromoFileActivityId = 1;
                break;
            case VIDEO_TO_AUDIO:
                crossPromoFileActivityId = 2;
                break;
            case VIDEO_CONVERTER:
                crossPromoFileActivityId = 3;
                break;
            case VIDEO_CUTTER:
                crossPromoFileActivityId = 4;
                break;
            default:
                crossPromoFileActivityId = 0;

        }

        // Cross promo is allowed only on the list whose id matches that code, and KPCrossUtils
        // must also allow it. For example, a recent VIDEO_CUTTER gives 4, so only fragment id 4
        // qualifies.
        return fragmentId == crossPromoFileActivityId && KPCrossUtils.canShowCrossPromo(getContext());
    }

    private void showKPCrossPromoAd() {
        MRCrossBannerController controller = new MRCrossBannerController(getContext());
        controller.loadMRBannerController(view.findViewById(R.id.ad_holder));
    }

    private void initAdLoader() {
        view.findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
        // enable ad if network is available
        boolean adDisabledForSuspiciousAct = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(getContext());
        // The normal banner needs a network, ads not disabled for suspicious activity, and no
        // cross promo for this list; otherwise the cross-promo banner fills the holder.
        if (KPUtils.isNetworkPresent(getContext()) && !adDisabledForSuspiciousAct && !canShowCrossPromo())
            showKPBannerAd();
        else showKPCrossPromoAd();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until here because the loader is managed by the activity's LoaderManager.
        loadFiles();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ActionModeListener, or this cast throws
        // ClassCastException on attach.
        mActionModeListener = (OutputListFragment.ActionModeListener) context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        view.findViewById(R.id.empty_view).setVisibility(View.GONE);
        view.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
        // Single quotes become '_', which LIKE treats as a one-character wildcard, so a term
        // containing "it's" still matches "it's" in paths; the replaced term is stored back into
        // mSearchTerm.
        mSearchTerm = mSearchTerm.replace('\'', '_');
        String query = "_data like ?";
        // The pattern requires folderName immediately followed by the search term somewhere in the
        // path. Folder "abc/" and term "x" give "%abc/x%", which matches, for example, files in
        // that folder whose names start with "x".
        String[] queryArgs = new String[]{"%" + folderName + mSearchTerm + "%"};
        // A null projection returns all columns, and the sort clause is the column followed by
        // sortIn.
        return new CursorLoader(getContext(),
                MediaStore.Files.getContentUri("external"), null,
                query, queryArgs,
                order + " " + sortIn);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_output_list, container, false);
        mRecyclerView = view.findViewById(R.id.folder_list_recycler_view);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.VISIBLE);


        // The arguments must be present with both keys, and fragmentId has to be set before
        // setRecyclerView builds the adapter.
        folderName = getArguments().getString("FOLDER_NAME");
        fragmentId = getArguments().getInt("FRAGMENT_ID");
        setRecyclerView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mKpBannerController != null)
            mKpBannerController.onBannerDestroy();

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.GONE);

        // Data and the adapter take every result, an empty or null one too, as the loader closes
        // the cursor they held before; an empty result hides the list.
        data = cursor;
        fileAdapter.setFiles(cursor);
        if (cursor == null || cursor.getCount() == 0) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.empty_view).setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the adapter drops its cursor; data still refers to the old one.
        fileAdapter.setFiles(null);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends any open action mode and clears the selection.
        dismissActionMode();
        if (mKpBannerController != null)
            mKpBannerController.onBannerPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mKpBannerController != null)
            mKpBannerController.onBannerResume();
    }

    private void orderByDuration() {
        order = MediaStore.Video.VideoColumns.DURATION;
    }

    private void orderByLastModified() {
        order = MediaStore.Video.VideoColumns.DATE_MODIFIED;
    }

    private void orderBySize() {
        order = MediaStore.Video.VideoColumns.SIZE;
    }

    private void orderByTitle() {
        order = MediaStore.Video.VideoColumns.TITLE;
    }

    /**
     * This method will close the Action Mode.
     */
    public void dismissActionMode() {
        // Either part may be absent: the adapter before onCreateView, the action mode when none is
        // open.
        if (fileAdapter != null)
            fileAdapter.removeSelection();

        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }


    public void deleteRows(SparseBooleanArray selected) {
        // Walks the selection from the last entry to the first and acts only on entries whose
        // value is true; each key is a cursor position.
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                this.data.moveToPosition(selected.keyAt(i));
                OutputFile outputFile = new OutputFile(this.data);
                fileAdapter.remove(getContext(), outputFile.getFileUri());
            }
        }
        // Restarting the loader queries MediaStore again so that removed files disappear from the
        // list.
        getActivity().getLoaderManager().restartLoader(fragmentId, null, this);

        Toast.makeText(getActivity(), selected.size() + " item deleted.", Toast.LENGTH_SHORT).show();//Show toast
        if (mActionMode != null)
            mActionMode.finish();
    }

    public void orderBy(OrderBy orderBy) {
        setOrder(orderBy);
        restartLoader();
    }

    public void performSearch(String searchTerm) {
        mSearchTerm = searchTerm;
        restartLoader();
    }

    public void reload(String searchTerm, OrderBy orderBy, String sortIn) {
        dismissActionMode();
        // Null arguments keep the current values; for example, reload(null, OrderBy.SIZE, null)
        // changes only the sort column before reloading.
        if (null != searchTerm)
            mSearchTerm = searchTerm;
        if (null != orderBy)
            setOrder(orderBy);
        if (null != sortIn)
            this.sortIn = sortIn;

        restartLoader();
    }

    public void removeBannerOnAdDisable() {
        boolean adDisabledForSuspiciousAct = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(getContext());
        try {
            // This applies only to non-subscribed users whose ads are disabled for suspicious
            // activity: the banner is destroyed, the holder is emptied and cross promo is shown.
            // Any exception, such as ad_holder not being a LinearLayout, is ignored.
            if (!isSubscribedUser() && adDisabledForSuspiciousAct) {
                if (mKpBannerController != null)
                    mKpBannerController.onBannerDestroy();
                ((LinearLayout) view.findViewById(R.id.ad_holder)).removeAllViews();
                showKPCrossPromoAd();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void setNullToActionMode() {
        // Drops the reference without calling finish(), for when the action mode has already
        // ended.
        if (mActionMode != null) {
            mActionMode = null;
        }
    }

    public void shareFiles(SparseBooleanArray selected) {
        ArrayList<Uri> files = new ArrayList<>();
        // Because iteration runs backwards, the URIs are collected in reverse order; for example,
        // positions 2 and 5 give the URI for 5 first, then the URI for 2.
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                this.data.moveToPosition(selected.keyAt(i));
                OutputFile outputFile = new OutputFile(this.data);
                files.add(outputFile.getFileUri());
            }
        }

        shareMultiple(files, getContext());
        if (mActionMode != null)
            mActionMode.finish();
    }

    public void sortIn(String sortIn) {
        // Takes the direction string as given and reloads right away.
        this.sortIn = sortIn;
        restartLoader();
    }

    /**
     * Implemented by the host to handle the action mode events of this fragment.
     */
    public interface ActionModeListener {
        /**
         * Listener to set null to Action Mode.
         */
        void setNullToActionMode();

        /**
         * Listener to delete the selected rows.
         */
        void deleteRows(SparseBooleanArray selected);

        /**
         * Listener to share the selected rows.
         */
        void shareFiles(SparseBooleanArray selected);

    }
}
