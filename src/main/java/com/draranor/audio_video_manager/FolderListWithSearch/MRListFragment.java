/*
 * Lists media files from MediaStore.Files in a RecyclerView: the files of one folder when the
 * fragment id is 2, and for other ids the files in any folder whose names match the search term.
 * onCreateView reads the folder path, fragment id and list flags from the arguments or the saved
 * state, then builds the adapter around an inner MediaItemClickListener. onResume starts a loader
 * in the activity's LoaderManager, keyed by fragmentId. onCreateLoader turns the folder path,
 * search term and supported extensions into a REGEXP selection, sorted by order and sortIn;
 * onLoadFinished hands the cursor to the adapter and switches between the list and the empty view.
 * Item clicks and selection changes pass through the inner listener to the host, and
 * selectionCount tracks how many rows here are selected.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Fragment is used to show list of media files which is located at the specified
 * folder path. MRListAdapter performs the job of showing the list. Loader of
 * this class(implements LoaderCallbacks of type cursor) performs sql query in
 * order to retrieve the list of media files. It queries MediaStore.Files and
 * filters the result by the folder path, the search term and the supported
 * file extensions.
 *
 * Audio or Video List is loaded according to the value of isAudioList.
 *
 * Arguments to the fragment include name(path of the folder to show), fragment
 * Id(for restarting loader). Boolean value signifies either audio is requested
 * or video.
 */
public class MRListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Number of rows in this list counted as selected. It starts from the host's
     * getSelectionCount(folderName), moves by one on each toggle, and select-all and unselect-all
     * set it to the row count or to zero. It is compared with the adapter's item count to decide
     * whether every row is selected.
     */
    private int selectionCount;

    /**
     * Contract the host activity implements. onAttach casts the context to it when
     * takeListenerFromContext is true, and the adapter's MediaItemClickListener callbacks are
     * forwarded to it.
     */
    public interface FragmentOnItemClickListener {
        boolean isMediaSelected(String mediaFilePath);
        boolean isValidSelection();
        int getSelectionCount(String folderPath);
        void onMediaSelectionChanged(MediaFile mediaFile, boolean isSelected);
        void onMediaSelectionChanged(VideoFile mediaFile, boolean isSelected);
        void onAudioSelected(MediaFile selectedAudio);
        void onVideoSelected(MediaFile selectedVideo);
        boolean isMergingAudio();
        void showPrePurchaseDialog();
        void onDefaultFilePickerSelected();
        void onFolderClicked(String folderPath);
        int getTotalSelectionCount();
        void updateSelectAllCheck(boolean allSelected);
        void showAllSelectionCheck();
        void hideAllSelectionCheck();
        void showGlobalSearchList(String searchTerm);
        void hideSortAndOrderMenu();
        void showSortAndOrderMenu();
        void updateFilePickerModeTitle(int fragmentId);
        void updateCrossPromoVisibility(boolean value);
        void updateFolderOptionMenu(int fragmentId);

    }
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private ProgressBar loadingIndicator;
    private String folderName;// folder path
    /**
     * Ids 1, 2 and 11 pick the menu behaviour in onResume. Id 2 switches getSelectionQuery to
     * folder-scoped matching, and id 1 hands searches to the host.
     */
    private int fragmentId;// also used as the loader id
    boolean isAudioList = false; // flag to denote whether the requested list is audio list or video list
    boolean isFolder = false;
    boolean isMultiSelection = false;
    /**
     * Must be set before the fragment attaches. When it is true, onAttach casts the context, which
     * throws ClassCastException if the host does not implement FragmentOnItemClickListener.
     */
    boolean takeListenerFromContext = true; // flag to denote whether to take the listener from the attached context
    private FragmentOnItemClickListener fragmentOnItemClickListener;
    private MediaItemClickListener clickListener;
    private MRListAdapter fileAdapter;
    /**
     * Direction text appended after the order column in the loader's sort clause; loadFiles and
     * onCreateLoader fill it with the action_dsc string.
     */
    private String sortIn;
    /**
     * MediaStore column name used as the sort key, set by the orderBy helpers.
     */
    private String order;
    /**
     * An empty term filters nothing: Pattern.quote("") matches the empty string, so every file
     * name passes the search part of the selection.
     */
    private String mSearchTerm = "";

    private View view;


    /**
     * Whether to take listener from context or not
     */
    public boolean isTakeListenerFromContext() {
        return takeListenerFromContext;
    }

    /**
     * Allows you to set whether you want to take instance of listener or not
     */
    public void setTakeListenerFromContext(boolean takeListenerFromContext) {
        this.takeListenerFromContext = takeListenerFromContext;
    }

    public void setFragmentOnItemClickListener(FragmentOnItemClickListener fragmentOnItemClickListener) {
        this.fragmentOnItemClickListener = fragmentOnItemClickListener;
    }

    /**
     * Sets the default order and starts the loader of this fragment
     */
    private void loadFiles() {
        try{
            orderByLastModified();
            sortIn = getResources().getString(R.string.action_dsc);
            // initLoader reuses an existing loader with this id and redelivers its last cursor, so
            // the order set above only reaches a query when no loader exists yet.
            getActivity().getLoaderManager().initLoader(fragmentId, null, this);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the select-all check only when the search term is empty, the adapter has rows and at
     * least one row here is selected, and ticks it if every row is. A null search term hides it,
     * as a non-empty one does, and nothing happens without a host listener.
     */
    private void checkAndShowSelectAllCheck() {
        if (fragmentOnItemClickListener != null) {
            if (mSearchTerm != null && mSearchTerm.length() == 0) {
                if (fileAdapter != null && fileAdapter.getItemCount() > 0 && selectionCount > 0) {
                    fragmentOnItemClickListener.showAllSelectionCheck();
                    fragmentOnItemClickListener.updateSelectAllCheck(isAllSelected());
                } else {
                    fragmentOnItemClickListener.hideAllSelectionCheck();
                }
            } else {
                fragmentOnItemClickListener.hideAllSelectionCheck();
            }

        }
    }

    /**
     * Joins the extensions into one regex alternation group; for example {"mp3","wav","ogg"}
     * becomes "(mp3|wav|ogg)". No separator follows the last item, and an empty array gives "()".
     */
    private String generateSupportFileQuery(String[] supportedAudios) {
        int count = supportedAudios.length;
        StringBuilder query = new StringBuilder();
        query.append("(");
        for (int i = 0; i < supportedAudios.length; i++) {
            query.append(supportedAudios[i]);
            if(i!=count-1)
                query.append("|");
        }
        query.append(")");
        return query.toString();
    }

    /**
     * Creates the adapter once and returns the same instance afterwards, so the flags passed on
     * later calls are ignored. The adapter receives whatever clickListener is current when it is
     * created.
     */
    private MRListAdapter getAdapter(boolean isFolder, boolean isMultiSelection) {
        if(fileAdapter==null)
            fileAdapter = new MRListAdapter(getContext(),clickListener,isFolder, isAudioList, isMultiSelection);
        return fileAdapter;
    }

    private String getAudioQuery() {
        String[] supportedAudios = getResources().getStringArray(R.array.supportedAudios);
        return generateSupportFileQuery(supportedAudios);
    }

    /**
     * Limits come from the KPAdIDRetriever singleton; isValidSelection and selectAllMediaFiles
     * compare selection counts against them.
     */
    private long getMaxAllowedBatchProcess(Context context) {
        return KPAdIDRetriever.getInstance().getMaxAllowedBatchProcess(context);
    }

    private long getMaxAllowedFreeMerge(Context context) {
        return KPAdIDRetriever.getInstance().getMaxAllowedFreeMerge(context);
    }

    /**
     * Selection total the host would reach if every remaining row here were selected. With 3
     * selected overall and a folder of 10 rows with 2 selected, the result is 3 + 8 = 11.
     */
    private int getTotalSelectionCountAfterAllSelect() {
        return fragmentOnItemClickListener.getTotalSelectionCount() + getUnselectedFileCount();
    }

    /**
     * Zero before the adapter exists.
     */
    private int getUnselectedFileCount() {
        return fileAdapter == null ? 0 : fileAdapter.getItemCount() - selectionCount;
    }

    private String getVideoQuery() {
        String[] supportedVideos = getResources().getStringArray(R.array.supportedVideos);
        return generateSupportFileQuery(supportedVideos);
    }

    /**
     * False before the adapter exists. An empty adapter with selectionCount 0 counts as all
     * selected, so callers check the item count first.
     */
    private boolean isAllSelected() {
        return fileAdapter != null && (fileAdapter.getItemCount() == selectionCount);
    }


    /**
     * Loads only while the adapter is still empty, so returning to the fragment after a load does
     * not query again. Without storage permission, read from the activity's static flag, it leaves
     * the screen through onBackPressed; any exception is printed and swallowed.
     */
    private void loadAudios() {
        try{
            if (mRecyclerView.getAdapter().getItemCount() == 0 && MRFilePickerActivity.isPermissionGranted) {
                loadFiles();

            }else if(!MRFilePickerActivity.isPermissionGranted){
                getActivity().onBackPressed();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void orderByDuration(){
        order = MediaStore.Files.FileColumns.DURATION;
    }

    private void orderByLastModified() {
        order= MediaStore.Files.FileColumns.DATE_MODIFIED;
    }

    private void orderBySize() {
        order= MediaStore.Files.FileColumns.SIZE;
    }

    private void orderByTitle() {
        order= MediaStore.Files.FileColumns.TITLE;
    }

    private void restartLoader() {
        try{
            // restartLoader drops the current loader for this id and calls onCreateLoader again,
            // which picks up the latest order, sortIn and mSearchTerm.
            getActivity().getLoaderManager().restartLoader(fragmentId, null, this);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reads the keys that onSaveInstanceState writes. The search term is not among them, so after
     * recreation mSearchTerm keeps its empty default; any failure sends the user back.
     */
    private void restoreData(Bundle savedInstanceState) {
        try {
            folderName = savedInstanceState.getString("FOLDER_NAME");
            fragmentId = savedInstanceState.getInt("FRAGMENT_ID");
            isAudioList = savedInstanceState.getBoolean("IS_AUDIO_LIST");
            isFolder = savedInstanceState.getBoolean("IS_FOLDER");
            isMultiSelection = savedInstanceState.getBoolean("IS_MULTI_SELECTION");
            if (isMultiSelection && fragmentOnItemClickListener != null)
                selectionCount = fragmentOnItemClickListener.getSelectionCount(folderName);
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().onBackPressed();
        }
    }

    private void setAdapter() {
        // setClickListener must run first so that getAdapter hands the new listener to an adapter
        // it creates.
        setClickListener();
        mRecyclerView.setAdapter(getAdapter(isFolder, isMultiSelection));
    }

    /**
     * Its pretty important function. It is basically used to setup listener so that
     * the activity which hosts this fragment can be updated of any action that
     * happened in this fragment of it views. Callbacks are called from adapter
     * first and then it is forwarded to host of this fragment through callback
     */
    private void setClickListener() {
        clickListener = new MediaItemClickListener() {


            @Override
            public void onMediaSelectionChanged(AudioFile mediaFile, boolean isSelected) {
                // The host is told first, then selectionCount moves by one and allSelected
                // compares it with the row count. For example, 9 of 10 plus one new selection
                // gives 10 == 10 and ticks the check; without a host listener the count does not
                // change.
                if (fragmentOnItemClickListener != null) {
                    fragmentOnItemClickListener.onMediaSelectionChanged(mediaFile, isSelected);
                    selectionCount += isSelected ? 1 : -1;
                    boolean allSelected = selectionCount == fileAdapter.getItemCount();
                    checkAndShowSelectAllCheck();
                    fragmentOnItemClickListener.updateSelectAllCheck(allSelected);
                }
            }

            @Override
            public boolean isSelected(String mediaFilePath) {
                if (fragmentOnItemClickListener != null) {
                    return fragmentOnItemClickListener.isMediaSelected(mediaFilePath);
                }
                return false;
            }

            @Override
            public void onMediaSelectionChanged(VideoFile mediaFile, boolean isSelected) {
                if (fragmentOnItemClickListener != null) {
                    fragmentOnItemClickListener.onMediaSelectionChanged(mediaFile, isSelected);
                    selectionCount += isSelected ? 1 : -1;
                    boolean allSelected = selectionCount == fileAdapter.getItemCount();
                    checkAndShowSelectAllCheck();
                    fragmentOnItemClickListener.updateSelectAllCheck(allSelected);
                }
            }

            @Override
            public void onListPopulated() {
                if (loadingIndicator != null)
                    hideProgressBar();


            }

            @Override
            public boolean isValidSelection() {
                if(User.type!=User.Type.SUBSCRIBED){
                    if (fragmentOnItemClickListener != null) {
                        if (fragmentOnItemClickListener.isValidSelection())
                            return true;
                    } else {
                        long batchSize = BatchProcessor.getInstance().getBatchSize();
                        if (batchSize < getMaxAllowedBatchProcess(getContext()))
                            return true;
                    }
                    return false;
                }else
                    return  true;

            }

            @Override
            public void showPrePurchaseDialog() {
                if (fragmentOnItemClickListener != null)
                    fragmentOnItemClickListener.showPrePurchaseDialog();
            }

            @Override
            public void onDefaultFilePickerSelected() {
                if (fragmentOnItemClickListener != null)
                    fragmentOnItemClickListener.onDefaultFilePickerSelected();

            }

            @Override
            public void onSelectedFolder(String folderPath) {
                fragmentOnItemClickListener.onFolderClicked(folderPath);
            }

            @Override
            public void onSelectedVideo(VideoFile clickedAudio) {
                fragmentOnItemClickListener.onVideoSelected(clickedAudio);
            }

            @Override
            public void onSelectedAudio(AudioFile clickedAudio) {
                fragmentOnItemClickListener.onAudioSelected(clickedAudio);
            }

            @Override
            public void onPlayMediaFile(Uri path, boolean isAudio) {
                Utilities.playTheFile(getContext(), path, isAudio?"audio":"video");
            }

            @Override
            public void onPlayMediaFile(String path, boolean isAudio) {
                Utilities.playTheFile(getContext(), path, isAudio);
            }
        };
    }

    /**
     * Any value other than SIZE, DURATION and LAST_MODIFIED falls through to title order. This
     * method only sets the column; its callers restart the loader.
     */
    private void setOrder(OrderBy orderBy) {
        switch (orderBy){
            case SIZE:
                orderBySize();
                break;
            case DURATION:
                orderByDuration();
                break;
            case LAST_MODIFIED:
                orderByLastModified();
                break;
            default:
                orderByTitle();
                break;

        }
    }

    private void setRecyclerView() {
        // improves performance if recyclerview's layout not change by adapter
        mRecyclerView.setHasFixedSize(true);
        // set the list layout style

        layoutManager = new LinearLayoutManager(getContext()){
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                }catch (Exception e){
                    Log.d("crash", "crash found on mrlist fragment");
                }
            }
        };
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is attached last, after the layout manager and the animator.
        setAdapter();
    }

    // doubles single quotes so the value stays inside the SQL string literal
    private static String escapeQuotes(String value) {
        // For example "it's" becomes "it''s"; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds the WHERE clause from a search test and a file-type test, both REGEXP checks on the
     * DATA column joined by "and". By default the search test needs the part after the last slash
     * to contain the term, ignoring case, so with the term "live" the path ".../Music/Live
     * Set.mp3" passes.
     */
    public String getSelectionQuery() {
        // modify the folder path to escape special characters
        String folderNameQueryString = Utilities.escapeSpecialChar(folderName);
        String searchTerm = escapeQuotes(Pattern.quote(mSearchTerm == null ? "" : mSearchTerm));
        // The search term goes in twice as the two branches of a regex alternation, inside a
        // single quoted SQL literal. The term is quoted as literal regex text, and its single
        // quotes are doubled so the term cannot end the literal early.
        String searchQuery = MediaStore.Files.FileColumns.DATA + String.format(Locale.US,
                " REGEXP '(?i)(.*\\/)[^\\/]*(%s|%s)[^\\/]*$' and ", searchTerm, searchTerm) ;
        // Id 2 puts the escaped folder path before the file-name part, so the name must follow the
        // folder path with no further slash, which keeps files in subfolders out.
        if(fragmentId == 2){
            searchQuery  = MediaStore.Files.FileColumns.DATA +
                    String.format(Locale.US, " REGEXP " + "'%s[^\\/]*(?i)(%s|%s)[^\\/]*$' and ", folderNameQueryString, searchTerm, searchTerm);
        }
        // The extension group from the supported audio or video array must follow a literal dot,
        // ignoring case, giving for example "(?i).+\.(mp3|wav)".
        String fileTypeConditionQuery = MediaStore.Files.FileColumns.DATA +
                String.format(Locale.US, " REGEXP '(?i).+\\.%s'", isAudioList?getAudioQuery():getVideoQuery());
        return searchQuery + fileTypeConditionQuery;
    }

    public void hideProgressBar(){
        if(view!=null)
            view.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
    }


    /**
     * Called when some media is selected/unselected elsewhere, refreshes the list.
     */
    public void notifySelectionRemoved(){
        // Rebinds every row so each one asks isSelected again; selectionCount is left unchanged.
        if(fileAdapter!=null)
            fileAdapter.notifyDataSetChanged();
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs on every attach while the flag is true, replacing any listener set through
        // setFragmentOnItemClickListener.
        if (isTakeListenerFromContext())
            fragmentOnItemClickListener = (FragmentOnItemClickListener) context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads from view, so it depends on onCreateView having run; every query shows the
        // progress bar and hides the empty view first.
        view.findViewById(R.id.empty_view).setVisibility(View.GONE);
        view.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
        //load cursor when all condition is meet
        String selection = getSelectionQuery();
        // Falls back to last-modified, descending order when a restart runs before loadFiles has
        // set the order.
        if(order == null || sortIn == null){
            orderByLastModified();
            sortIn = getResources().getString(R.string.action_dsc);
        }
        // Queries the external volume with a null projection, which returns every column, sorted
        // by the order column followed by the sortIn text.
        return new CursorLoader(getContext(), MediaStore.Files.getContentUri("external"),
                null, selection,
                null, order + " " + sortIn);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list, container, false);
        mRecyclerView = view.findViewById(R.id.folder_list_recycler_view);
        loadingIndicator = view.findViewById(R.id.loading_indicator);

        // check if the state of the fragment need to be restored
        if(savedInstanceState != null) {
            restoreData(savedInstanceState);
        }else {
            try {
                folderName = getArguments().getString("FOLDER_NAME");
                fragmentId = getArguments().getInt("FRAGMENT_ID");
                // A missing path becomes empty, so the host lookup and the folder query get a
                // string rather than null.
                if(folderName ==null){
                    folderName = "";
                }
                isAudioList = getArguments().getBoolean("IS_AUDIO_LIST");
                isFolder = getArguments().getBoolean("IS_FOLDER");
                isMultiSelection = getArguments().getBoolean("IS_MULTI_SELECTION");
                mSearchTerm = getArguments().getString("SEARCH_TERM", "");
                // selectionCount is only seeded when a host listener is already set; onAttach sets
                // it before onCreateView runs.
                if (isMultiSelection && fragmentOnItemClickListener != null) {
                    selectionCount = fragmentOnItemClickListener.getSelectionCount(folderName);
                }
            }catch (Exception e){
                e.printStackTrace();
                getActivity().onBackPressed();
            }

        }
        // Runs after the fields are read, because getAdapter passes isFolder, isAudioList and
        // isMultiSelection to a new adapter.
        setRecyclerView();// set recyclerview
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // The loader belongs to the activity's LoaderManager, so it is destroyed here to free
            // its id when the fragment goes.
            getActivity().getLoaderManager().destroyLoader(fragmentId);
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Once loader is finished its task of retrieving a cursor containing media list
     * and we heve that result then this method is called automatically and this
     * method pass the retrieved cursor to adapter for further process
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter takes every result, an empty one too, as the loader closes the cursor it
        // held.
        fileAdapter.setFiles(data);
        // A closed cursor is handled like an empty one. In multi-selection mode, a row count equal
        // to selectionCount ticks the select-all check; for example, 10 rows with 10 selected.
        if (data != null && !data.isClosed() && data.getCount() != 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            checkAndShowSelectAllCheck();
            if(isMultiSelection){
                if (data.getCount() == selectionCount) {
                    fragmentOnItemClickListener.updateSelectAllCheck(true);
                }
            }


        } else {
            // No rows: the indicator is hidden here because onListPopulated is not relied on for
            // an empty list.
            if(loadingIndicator!=null)
                loadingIndicator.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            if(fragmentOnItemClickListener != null){
                fragmentOnItemClickListener.hideAllSelectionCheck();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader's data is released.
        fileAdapter.setFiles(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        if(fragmentOnItemClickListener != null){
            // Id 1 hides the sort options and passes its own id to the title, id 2 shows them, and
            // id 11 shows them and passes 0. Every id then hides the select-all check and
            // refreshes the folder menu.
            if(fragmentId == 1){
                fragmentOnItemClickListener.hideSortAndOrderMenu();
                fragmentOnItemClickListener.updateFilePickerModeTitle(fragmentId);
            }else if(fragmentId == 2){
                fragmentOnItemClickListener.showSortAndOrderMenu();
            }else if(fragmentId == 11){
                fragmentOnItemClickListener.showSortAndOrderMenu();
                fragmentOnItemClickListener.updateFilePickerModeTitle(0);
            }
            fragmentOnItemClickListener.hideAllSelectionCheck();
            fragmentOnItemClickListener.updateFolderOptionMenu(fragmentId);
        }
        // Loads only while the list is still empty. The cross-promo area is shown for folder lists
        // and hidden otherwise.
        loadAudios();
        if(isFolder){
            if(fragmentOnItemClickListener != null ) fragmentOnItemClickListener.updateCrossPromoVisibility(true);
        }else{
            if(fragmentOnItemClickListener != null ) fragmentOnItemClickListener.updateCrossPromoVisibility(false);
        }


    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The search term and the sort settings are not written.
        outState.putString("FOLDER_NAME", folderName);
        outState.putInt("FRAGMENT_ID", fragmentId);
        outState.putBoolean("IS_AUDIO_LIST", isAudioList);
        outState.putBoolean("IS_FOLDER", isFolder);
        outState.putBoolean("IS_MULTI_SELECTION", isMultiSelection);
    }

    public void orderBy(OrderBy by){
        // Changes the sort column and requeries at once.
        setOrder(by);
        restartLoader();
    }
    public void performSearch(String query){
        mSearchTerm = query;
        // For id 1 the host shows a global search list and this list is not requeried. Other ids
        // requery, and getSelectionQuery reads the new term.
        if (this.fragmentId == 1) {
            fragmentOnItemClickListener.showGlobalSearchList(query);
        } else {
            restartLoader();
        }
    }

    public void reload(String query, OrderBy orderBy, String sortIn){

        // A null argument keeps the current value, so reload(null, null, null) only requeries.
        if(query != null){
            mSearchTerm = query;
        }
        if(orderBy != null){
            setOrder(orderBy);
        }
        if(sortIn != null){
            this.sortIn = sortIn;
        }
        restartLoader();
    }

    public void selectAllMediaFiles(){
        if(isMultiSelection) {
            // Free users are checked before anything changes. When merging audio, the total after
            // select-all must not exceed the free-merge limit; otherwise the batch size plus that
            // total must not exceed the batch limit. For example, a batch of 2 plus a total of 11
            // is 13, which exceeds a limit of 10, so the check is cleared and the purchase dialog
            // shows.
            if (User.type == User.Type.FREE) {
                boolean isMergingAudio = this.fragmentOnItemClickListener.isMergingAudio();
                if ((isMergingAudio && getTotalSelectionCountAfterAllSelect() > getMaxAllowedFreeMerge(getContext()))
                        || (!isMergingAudio && BatchProcessor.getInstance().getBatchSize() + getTotalSelectionCountAfterAllSelect() > getMaxAllowedBatchProcess(getContext()))) {
                    fragmentOnItemClickListener.updateSelectAllCheck(false);
                    fragmentOnItemClickListener.showPrePurchaseDialog();
                    return;
                }
            }

            Cursor cursorCopy = fileAdapter.getFileListCursor();
            // Moving to -1 makes the first moveToNext land on row 0. selectionCount becomes the
            // row count, and every row, already selected or not, is reported to the host as
            // selected.
            cursorCopy.moveToPosition(-1);
            selectionCount = cursorCopy.getCount();
            while (cursorCopy.moveToNext()) {
                // mediaFile is declared as MediaFile, so the host's MediaFile overload receives
                // video rows too.
                MediaFile mediaFile = isAudioList ? new AudioFile(cursorCopy) : new VideoFile(cursorCopy);
                fragmentOnItemClickListener.onMediaSelectionChanged(mediaFile, true);
            }

            // Rebinds the rows so each checkbox shows the host's selection state.
            fileAdapter.notifyDataSetChanged();
        }
    }

    public void setMediaItemClickListener(MediaItemClickListener clickListener) {
        // setClickListener reassigns this field whenever setAdapter runs.
        this.clickListener = clickListener;
    }

    public void showProgressBar(){
        if(view!=null)
            view.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
    }

    public void sortIn(String sortIn){
        // Sets the direction text and requeries.
        this.sortIn = sortIn;
        restartLoader();
    }

    public void unSelectAllMediaFiles(){
        if(isMultiSelection){
            // Rewinds the adapter's cursor and reports every row to the host as unselected,
            // building an AudioFile for each row whichever list type this is.
            Cursor cursorCopy = fileAdapter.getFileListCursor();
            cursorCopy.moveToPosition(-1);
            selectionCount = 0;
            while (cursorCopy.moveToNext()) {
                AudioFile audioFile = new AudioFile(cursorCopy);
                fragmentOnItemClickListener.onMediaSelectionChanged(audioFile, false);
            }

            fileAdapter.notifyDataSetChanged();
        }
    }
}
