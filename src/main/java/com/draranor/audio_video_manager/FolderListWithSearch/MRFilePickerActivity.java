/*
 * Lets the user pick audio or video files for one requested job, either from a three-page tab view
 * of in-app lists or from the system picker, and then hands the selection to the matching tool
 * screen. requestedFor is read from the launch intent or from saved state, and it decides audio
 * versus video mode, whether several files may be picked, and which activity getNextIntent
 * returns. List fragments report picks through onMediaSelectionChanged, which keeps both an
 * ordered list (selectedMediaFile) and a path-to-flag map (selectedItems). Files from the system
 * picker are resolved on a worker thread and added on the main thread through handler. Tool
 * screens are started with NOTIFY_ON_BACK_REQUEST_CODE, and their return clears the selection,
 * while free users meet batch and merge caps before the system picker opens.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draranor.audio_video_manager.FileOperationHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.AudioCutterActivity;
import com.draranor.audio_video_manager.activity.AudioMergeActivity;
import com.draranor.audio_video_manager.activity.SelectedfileListViewerActivity;
import com.draranor.audio_video_manager.activity.VideoConverterActivity;
import com.draranor.audio_video_manager.activity.VideoCutterActivity;
import com.draranor.audio_video_manager.activity.VideoToAudioActivity;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.draranor.audio_video_manager.module.SearchManagerModule;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.cyvirex.promolab.MRCrossBannerController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives item and selection callbacks from the list fragments and clicks from the selection bar,
 * the select-all box and the system-picker row; search, sort and menu hooks are overrides of
 * SearchManagerModule.
 */
public class MRFilePickerActivity extends SearchManagerModule
        implements
        MRListFragment.FragmentOnItemClickListener,
        View.OnClickListener {

    private Toolbar toolbar;

    /**
     * True on a fresh launch; after recreation it is restored as false, so permissionGranted skips
     * addAllFileFragment.
     */
    private boolean canAddFrg = true;
    /**
     * Static, so it is shared by every instance; this class only ever sets it to true.
     */
    public static boolean isPermissionGranted = false;

    /**
     * Created lazily by getWaitDialog, shown before a tool screen starts, and dismissed in
     * onResume and onStop.
     */
    private ProgressDialog waitDialog;


    private Button sendSelectedFilesBtn;
    /**
     * Main-thread handler created by initHandler before the picker worker starts; the worker posts
     * every UI change and every list change through it.
     */
    private Handler handler;

    /**
     * These lists are checked with String.contains on the space-separated text, so an extension
     * matches wherever its letters occur in the text, not only as a whole word.
     */
    private String supportedVideoFormats = "mp4 mkv 3gp 3gpp mov flv avi mpg m4v mpeg vob wmv webm mts ts m2ts dav dat f4v mod";
    private String supportedAudioFormats = "flac ogg aac mp3 mp2 wma amr wav m4a opus";
    /**
     * addFileFromUri replaces this with the audio or video list for the current mode before each
     * check.
     */
    private String supportedFileFormats = "flac ogg aac mp3 mp2 wma amr wav m4a opus mp4 f4v mkv 3gp 3gpp mov flv dat dav avi mod mpg m4v mpeg vob wmv webm mts ts m2ts";
    /**
     * Drives isAudioMode, needMultiSelection, supportBatchProcessing and getNextIntent, and is
     * saved across recreation under "requested_for".
     */
    private ProcessorsFactory.ProcessorType requestedFor;

    /**
     * Set by handleDoubleClick for 500 ms; while set, onFolderClicked, onAudioSelected and
     * onVideoSelected return at once, so a quick second tap starts nothing.
     */
    private boolean clickOnProgress;
    /**
     * Used for every tool screen started here; onActivityResult answers this code by clearing the
     * whole selection.
     */
    public static final int NOTIFY_ON_BACK_REQUEST_CODE = 999;
    /**
     * Ordered selection sent as "SELECTED_FILES"; getSelectedMediaFiles creates it on first use,
     * while several readers below check it for null directly.
     */
    private ArrayList<MediaFile> selectedMediaFile;
    /**
     * Maps file path to selected flag; a deselected path stays in the map with false, so the map
     * can be larger than the list, which holds only selected files.
     */
    private Map<String, Boolean> selectedItems;
    private Button previewBtn;
    private CheckBox selectAllCheckBox;
    private LinearLayout adHolder;

    /**
     * The selection bar; updateSelectionController shows it only while at least one file is
     * selected.
     */
    private ConstraintLayout multiSelectionController;

    private LinearLayout defaultFilePickerContainer;
    /**
     * Stays null until showKPBannerAd builds it; the lifecycle methods forward to it only when it
     * is non-null.
     */
    private KPBannerController mKpBannerController;

    /**
     * Returns the root view id, which is passed to Utilities.createAndShowPrePurchaseDialog
     * together with the message.
     */
    @Override
    protected int getContentViewId() {
        return R.id.root;
    }

    /**
     * Ignores taps inside the double-click window, marks the folder list as no longer shown and
     * clears the toolbar title.
     */
    @Override
    public void onFolderClicked(String folderPath) {
        if (clickOnProgress)
            return;
        showingFolderList = false;
        handleDoubleClick();
        setToolbarTitle("");
        String filePath = folderPath;
        // Appends a trailing slash when missing and then turns apostrophes into underscores; for
        // example "/sdcard/Kid's" becomes "/sdcard/Kid_s/".
        if (filePath.lastIndexOf('/') != filePath.length() - 1)
            filePath += "/";
        filePath = filePath.replace('\'', '_');
    }

    /**
     * Clears the flag 500 ms later through a new Handler bound to the calling thread's looper.
     */
    private void handleDoubleClick() {
        clickOnProgress = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickOnProgress = false;
            }
        }, 500);
    }

    /**
     * Forwards the reload to the list in view: the inner list of FolderListFragment on the folder
     * page, or the list itself on the files page; on the browse page, or on any exception, nothing
     * happens.
     */
    @Override
    public void reload(String keyword, OrderBy orderBy, String type) {
        try {
            if (viewPager == null || pagerAdapter == null)
                return;
            MRListFragment fragment = null;
            // Pages are told apart by currentFragmentTitle, which onPageSelected keeps in step
            // with the visible page.
            if (currentFragmentTitle.equals(getString(R.string.folder))) {
                fragment = ((FolderListFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).getCurrentFragment();
            } else if (currentFragmentTitle.equals(getString(R.string.files_txt))) {
                fragment = (MRListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            } else
                return;
            fragment.reload(keyword, orderBy, type);
        } catch (Exception e) {
        }
    }

    ViewPager viewPager;
    TabLayout tabLayout;

    ViewPagerAdapter pagerAdapter;
    private Fragment currentFragment;

    /**
     * The same three titles in two orders; alternateTabTitles supplies the toolbar title and
     * currentFragmentTitle when Utilities.isAboveAndroidNine() is true, and both arrays go to
     * ViewPagerAdapter.
     */
    String[] tabTitles;
    String[] alternateTabTitles;


    private void addAllFileFragment() {
    }

    private void addFolderListFragment() {
    }

    /**
     * Replaces the content of fragment_container and optionally records the step on the back stack
     * under the same tag.
     */
    private void addFragmentToContainer(Fragment f, String tag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, f, tag);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(tag);
        // If commit throws IllegalStateException, for example after state was saved,
        // commitAllowingStateLoss is used instead; a change made that way can be lost if the
        // activity is recreated.
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds an MRListFragment whose arguments carry the folder, search term, id, multi-selection
     * flag and audio mode; initView uses id 11, which updateFolderOptionMenu treats as the file
     * list.
     */
    private Fragment getFragment(String folderName, String keyword, int id, boolean showFolders, boolean multiSelection) {
        Bundle args = new Bundle();
        args.putBoolean("IS_FOLDER", showFolders);
        args.putBoolean("IS_AUDIO_LIST", isAudioMode());
        args.putString("FOLDER_NAME", folderName);
        args.putString("SEARCH_TERM", keyword);
        args.putInt("FRAGMENT_ID", id);
        args.putBoolean("IS_MULTI_SELECTION", multiSelection);
        Fragment fragment = new MRListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the list on first use; every addition in this class goes through here.
     */
    private ArrayList<MediaFile> getSelectedMediaFiles() {
        if (selectedMediaFile == null)
            selectedMediaFile = new ArrayList<>();
        return selectedMediaFile;
    }

    /**
     * After MetaData.BANNER_AD_CALL_DELAY, makes the ad holder visible and loads an ad, passing
     * whether KpAdActivityMonitor reports ads disabled for this activity.
     */
    private void initAdLoader() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen left before the delay loads no banner.
                if (isDestroyed()) return;
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                loadBannerAd(KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(MRFilePickerActivity.this));
            }
        }, MetaData.BANNER_AD_CALL_DELAY);
    }

    /**
     * Must run before initView, which passes both arrays to the adapter; for example the files
     * page is index 0 in tabTitles and index 1 in alternateTabTitles.
     */
    private void initViewpagerTitlesArray() {
        tabTitles = new String[]{
                getString(R.string.files_txt),
                getString(R.string.folder),
                getString(R.string.browse_txt)
        };

        alternateTabTitles = new String[]{
                getString(R.string.browse_txt),
                getString(R.string.files_txt),
                getString(R.string.folder)
        };
    }

    /**
     * Whatever the request, the pager first returns to the page remembered in currentFragmentPos.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (viewPager != null)
            viewPager.setCurrentItem(currentFragmentPos);
        switch (requestCode) {
            case NOTIFY_ON_BACK_REQUEST_CODE:
                checkAndClearSelectedFiles();
                break;
            // Both codes are handled as system-picker results; a cancelled or failed result does
            // nothing.
            case 111:
            case 222:
                if (resultCode == RESULT_OK) {
                    // The progress bar and the handler are set up on the main thread before the
                    // worker starts, because the worker posts back through handler.
                    showProgressBar();
                    initHandler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            processData(data);
                        }
                    }).start();
                }
                break;

        }
    }

    /**
     * Runs on the worker thread. A multi-pick (ClipData) adds each URI with goToNextActivity
     * false, so unusable items are skipped silently, and then goToNextIntent chooses the next
     * screen from the final count. A single URI from getData is added with true, which reports
     * errors by toast and opens the tool directly.
     */
    private void processData(final Intent data) {
        if (data.getClipData() != null) {
            int count = data.getClipData().getItemCount();
            for (int i = 0; i < count; ++i) {
                Uri uriField = data.getClipData().getItemAt(i).getUri();
                addFileFromUri(uriField, false);
            }
            // addFileFromUri adds files through handler.post, and this post is queued behind those
            // on the same handler, so it runs after every add and sees the full list.
            goToNextIntent();
        } else {
            addFileFromUri(data.getData(), true);
        }
    }

    /**
     * Runs on the main thread. For example, three files open getNextIntent with the whole list,
     * one file in audio mode goes to onAudioSelected, and no files only hides the progress bar.
     */
    private void goToNextIntent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
                try {
                    if (selectedMediaFile.size() > 1) {
                        showWaitDialog();
                        final Intent intent = getNextIntent();
                        intent.putExtra("SELECTED_FILES", selectedMediaFile);
                        intent.putExtra("requested_for", requestedFor);
                        startActivityForResult(intent, NOTIFY_ON_BACK_REQUEST_CODE);
                    } else if (selectedMediaFile.size() == 1 && isAudioMode()) {
                        onAudioSelected(selectedMediaFile.get(0));
                    } else if (selectedMediaFile.size() == 1) {
                        onVideoSelected(selectedMediaFile.get(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called when a tool screen returns: empties both selection stores, hides the bar, resets the
     * merge-complete flag in SharedPref if it is set, and tells both lists to clear their checks.
     */
    private void checkAndClearSelectedFiles() {
        boolean mergingCompleteFlag = SharedPref.getMergeCompleteFlag(this);
        if (selectedMediaFile != null) {
            selectedMediaFile.clear();
        }
        if (selectedItems != null) {
            selectedItems.clear();
        }
        updateSelectionController();
        if (mergingCompleteFlag) {
            SharedPref.updateMergeCompleteFlag(this, false);
        }
        notifySelectionChanged();
    }

    /**
     * Runs on the worker thread, and every toast, progress change and list change is posted to
     * handler. The checks run in this order: the path resolves, the file exists, the extension is
     * supported, the merge rule holds; after that the duration is read and the file is added.
     */
    protected void addFileFromUri(Uri uri, final boolean goToNextActivity) {
        String filePath = null;
        try {
            filePath = FileOperationHandler.getPath(MRFilePickerActivity.this, uri);
        } catch (Exception e) {

        }
        supportedFileFormats = isAudioMode() ? supportedAudioFormats : supportedVideoFormats;
        // files picked together are skipped silently when they cannot be used
        if (!goToNextActivity && (filePath == null || !new File(filePath).exists()
                || !supportedFileFormats.contains(getSelectedFileFormat(filePath))))
            return;
        // The three error branches below can only be reached for a single pick, because a
        // multi-pick has already returned on any of these conditions.
        if (filePath == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    Toast.makeText(MRFilePickerActivity.this, getString(R.string.default_file_picker_error_msg), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        final File file = new File(filePath);
        if (!file.exists()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    Toast.makeText(MRFilePickerActivity.this, getString(R.string.invalid_file), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        String selected_file_format = getSelectedFileFormat(filePath);
        // The extension is lower-cased before the lookup, so "Song.MP3" passes as "mp3".
        if (selected_file_format == null || !supportedFileFormats.contains(selected_file_format.toLowerCase())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    Toast.makeText(MRFilePickerActivity.this, getString(R.string.unsupported_file_msg), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // A single pick cannot start a merge on its own: while the list is still empty, the user
        // is told that two files are needed and this file is not added.
        if (goToNextActivity && isMergingAudio() && (selectedMediaFile == null || selectedMediaFile.isEmpty())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MRFilePickerActivity.this, getString(R.string.selection_less_then_two_error), Toast.LENGTH_SHORT).show();
                    if (selectedMediaFile != null)
                        selectedMediaFile.clear();
                }
            });
            return;
        }
        // Reads metadata from the content URI first and falls back to the resolved file path if
        // that throws.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(MRFilePickerActivity.this, uri);
        } catch (Exception e) {
            try {
                mediaMetadataRetriever.setDataSource(filePath);
            } catch (Exception ek) {

            }
        }
        // send audio object to next activity
        if (isAudioMode()) {

            String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration becomes "0", so Integer.parseInt below gets a number; the value
            // is in milliseconds.
            if (durationText == null)
                durationText = String.valueOf(0);

            // The size is stored as the byte count in text, for example "1048576" for a 1 MiB
            // file.
            final AudioFile audio = new AudioFile(file.getAbsolutePath(), file.getName(), String.valueOf(file.length()), uri, Integer.parseInt(durationText));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Adding inside the posted runnable keeps every change to the list on the main
                    // thread, where the list fragments also change it.
                    getSelectedMediaFiles().add(audio);
                    if (goToNextActivity) {
                        hideProgressBar();
                        onAudioSelected(audio);
                    }
                }
            });
        } else {
            // send video object to next activity
            String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText == null)
                durationText = String.valueOf(0);

            final VideoFile video = new VideoFile(file.getAbsolutePath(), file.getName(), String.valueOf(file.length()), uri, Integer.parseInt(durationText));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getSelectedMediaFiles().add(video);
                    if (goToNextActivity) {
                        onVideoSelected(video);
                        hideProgressBar();
                    }
                }
            });

        }
        try {
            // Frees the retriever once the duration has been read; a failure here is only printed.
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Lets a File be checked the same way as a path.
     */
    private String getSelectedFileFormat(File file) {
        if (file == null)
            return null;
        return getSelectedFileFormat(file.getAbsolutePath());
    }

    /**
     * Returns the text after the last dot in lower case, for example "/a/b/Song.MP3" gives "mp3";
     * with no dot, lastIndexOf gives -1, so the whole path is returned in lower case.
     */
    private String getSelectedFileFormat(String absolutePath) {
        if (absolutePath == null)
            return null;
        try {
            return absolutePath.substring(absolutePath.lastIndexOf('.') + 1).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Created once, on the first picker result, and reused by every later pick.
     */
    private void initHandler() {
        if (handler == null)
            handler = new Handler();
    }

    /**
     * The files page and the folder page show progress, whatever their place in the tab order;
     * the browse page shows none. Failed casts are swallowed.
     */
    private void showProgressBar() {
        try {
            if (viewPager == null || pagerAdapter == null)
                return;
            int i = Arrays.asList(tabTitles).indexOf(pagerAdapter.getPageTitle(viewPager.getCurrentItem()));
            switch (i) {
                case 0:
                    // On the folder page the bar belongs to the list that FolderListFragment
                    // currently holds, not to the folder fragment itself.
                    MRListFragment fragment = (MRListFragment) pagerAdapter.getFileFragment();
                    fragment.showProgressBar();
                    break;
                case 1:
                    FolderListFragment folderFragment = (FolderListFragment) pagerAdapter.getFolderFragment();
                    MRListFragment currentFragment = folderFragment.getCurrentFragment();
                    currentFragment.showProgressBar();

                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Matches showProgressBar; it is called from posted runnables, so the page in view when the
     * runnable runs decides which list hides its bar.
     */
    private void hideProgressBar() {
        try {
            if (viewPager == null || pagerAdapter == null)
                return;
            int i = Arrays.asList(tabTitles).indexOf(pagerAdapter.getPageTitle(viewPager.getCurrentItem()));
            switch (i) {
                case 0:
                    MRListFragment fragment = (MRListFragment) pagerAdapter.getFileFragment();
                    fragment.hideProgressBar();
                    break;
                case 1:
                    FolderListFragment folderFragment = (FolderListFragment) pagerAdapter.getFolderFragment();
                    MRListFragment currentFragment = folderFragment.getCurrentFragment();
                    currentFragment.hideProgressBar();

                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Records the grant in the shared static flag; the fragment step runs only on a fresh launch.
     */
    @Override
    public void permissionGranted() {
        isPermissionGranted = true;
        if (canAddFrg) {
            addAllFileFragment();
        }
    }

    /**
     * Requests back-stack pops and then leaves through onBackPressed.
     */
    @Override
    public void permissionNotGranted() {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i <= fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        onBackPressed();
    }

    /**
     * Refreshes currentFragment from the page in view; on the browse page that is null, so the
     * search is ignored.
     */
    @Override
    public void performSearch(String keyword) {
        try {
            updateCurrentFragment();
            if (currentFragment != null) {
                ((MRListFragment) currentFragment).performSearch(keyword);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the same page dispatch as reload and ignores the browse page and any exception.
     */
    @Override
    public void sortIn(String sortType) {
        try {
            if (viewPager == null || pagerAdapter == null)
                return;
            MRListFragment fragment = null;
            if (currentFragmentTitle.equals(getString(R.string.folder))) {
                fragment = ((FolderListFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).getCurrentFragment();
            } else if (currentFragmentTitle.equals(getString(R.string.files_txt))) {
                fragment = (MRListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            } else
                return;
            fragment.sortIn(sortType);
        } catch (Exception e) {
        }
    }

    /**
     * Same dispatch as reload, checking the files page first; the order makes no difference
     * because the titles are distinct.
     */
    @Override
    public void updateOrder(OrderBy orderBy) {
        try {
            if (viewPager == null || pagerAdapter == null)
                return;
            MRListFragment fragment = null;
            if (currentFragmentTitle.equals(getString(R.string.files_txt))) {
                fragment = (MRListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            } else if (currentFragmentTitle.equals(getString(R.string.folder))) {
                fragment = ((FolderListFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).getCurrentFragment();
            } else
                return;
            fragment.orderBy(orderBy);
        } catch (Exception e) {
        }
    }

    @Override
    public void showList(ListType type) {
    }

    /**
     * requestedFor must be known before initView, because isAudioMode and needMultiSelection read
     * it when the pages are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        initViewpagerTitlesArray();
        // A missing action bar throws NullPointerException inside this block, which is caught and
        // printed.
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle("");
            final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });


        // After recreation the saved state wins over the launch intent. can_add_frag is always
        // saved as false, so permissionGranted does not add fragments again.
        if (savedInstanceState != null) {
            canAddFrg = savedInstanceState.getBoolean("can_add_frag");
            requestedFor = (ProcessorsFactory.ProcessorType) savedInstanceState.getSerializable("requested_for");
        } else {
            if (getIntent().getExtras() != null) {
                // The launch intent uses the key "REQUESTED_FOR", while saved state uses
                // "requested_for".
                requestedFor = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("REQUESTED_FOR");
            }
        }

        checkPermission();
        initView();
        // Subscribed users never get the delayed ad load.
        if (!isSubscribedUser())
            initAdLoader();
        checkIfCanShowFilePickGuide();
    }

    /**
     * Shows the file-picking guide only when Utilities allows it.
     */
    private void checkIfCanShowFilePickGuide() {
        if (Utilities.canShowFilePickGuideDialog(this))
            Utilities.showFilePickingGuideDialog(this);
    }

    /**
     * Builds the three pages up front: the folder browser, the flat file list (id 11) and the
     * option page that opens the system picker. An offscreen limit of 3 keeps all of them alive
     * while the user swipes.
     */
    private void initView() {
        previewBtn = findViewById(R.id.previewBtn);
        sendSelectedFilesBtn = findViewById(R.id.selectionActionBtn);
        multiSelectionController = findViewById(R.id.multiSelectionController);
        selectAllCheckBox = findViewById(R.id.select_all_check);
        selectAllCheckBox.setOnClickListener(this);
        previewBtn.setOnClickListener(this);
        sendSelectedFilesBtn.setOnClickListener(this);
        adHolder = findViewById(R.id.ad_holder);
        defaultFilePickerContainer = findViewById(R.id.default_file_picker_container);
        defaultFilePickerContainer.setOnClickListener(this);
        // Find the view pager that will allow the user to swipe between fragments
        viewPager = findViewById(R.id.viewpager);

        // Create an adapter that knows which fragment should be shown on each page
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), tabTitles, alternateTabTitles);
        FolderListFragment f = new FolderListFragment();
        Bundle b = new Bundle();
        b.putBoolean("IS_AUDIO_LIST", isAudioMode());
        b.putBoolean("IS_MULTI_SELECTION", needMultiSelection());
        f.setArguments(b);
        // The folder browser reports item clicks and selections back to this activity.
        f.setmFragmentOnItemClickListener(this);
        pagerAdapter.setFolderFragment(f);

        // fragment which lists all media files
        pagerAdapter.setFileFragment(getFragment("", "", 11, false, needMultiSelection()));
        // fragment which lists all selection options
        SelectOptionFragment selectOptionFragment = new SelectOptionFragment();
        selectOptionFragment.setPickerListener(new SelectOptionFragment.DefaultPickerListener() {
            @Override
            public void onOpenDefaultPicker() {
                openDefaultFilePicker();
            }
        });
        pagerAdapter.setSelectFragment(selectOptionFragment);

        viewPager.setAdapter(pagerAdapter);
        // Starts from the adapter's title for page 0 until the first onPageSelected.
        currentFragmentTitle = pagerAdapter.getPageTitle(0).toString();
        viewPager.setOffscreenPageLimit(3);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // The position picks the toolbar title and currentFragmentTitle from
                // alternateTabTitles above Android nine, so position 0 there means browse rather
                // than files.
                currentFragmentPos = position;
                setToolbarTitleBasedOnViewPagerPosition(currentFragmentPos);
                currentFragmentPos = position;
                currentFragmentTitle = Utilities.isAboveAndroidNine() ? alternateTabTitles[currentFragmentPos] : tabTitles[currentFragmentPos];
                // On the folder page, showingFolderList copies whether the folder fragment is
                // showing folders.
                if (currentFragmentTitle.equals(MRFilePickerActivity.this.getString(R.string.folder))) {
                    showingFolderList = ((FolderListFragment)pagerAdapter.getItem(position)).isIsfolderShowing();
                }
                // Rebuilds the options menu so it matches the new page.
                invalidateOptionsMenu();
            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Called when the scroll state changes:
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Give the TabLayout the ViewPager
        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        setToolbarTitleBasedOnViewPagerPosition(currentFragmentPos);
    }

    /**
     * Only the four batch-capable jobs allow several files; the cutters, the trimmer and every
     * other value allow one.
     */
    private boolean needMultiSelection() {
        switch (requestedFor) {
            case AUDIO_CONVERTER:
            case VIDEO_CONVERTER:
            case VIDEO_TO_AUDIO:
            case AUDIO_MERGER:
                return true;
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case VIDEO_CUTTER:
                return false;
            default:
                return false;

        }
    }

    /**
     * VIDEO_TO_AUDIO counts as video mode, so its lists are built as video lists and its files are
     * checked against the video formats.
     */
    @Override
    protected boolean isAudioMode() {
        switch (requestedFor) {
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case AUDIO_CONVERTER:
            case AUDIO_MERGER:
                return true;
            case VIDEO_TO_AUDIO:
            case VIDEO_CONVERTER:
            case VIDEO_CUTTER:
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean isMergingAudio() {
        return requestedFor == ProcessorsFactory.ProcessorType.AUDIO_MERGER;
    }

    /**
     * && binds tighter than ||, so subscribed users and jobs without batch support always pass.
     * Otherwise the batch queue plus the selection (the selection is not counted when merging)
     * must stay below the batch cap, and when merging the selection must also stay below the merge
     * cap. For example, with a cap of 5, a queue of 3 and 1 file selected: 3+1=4<5 passes, and
     * with 2 files 5<5 fails.
     */
    @Override
    public boolean isValidSelection() {
        return User.type == User.Type.SUBSCRIBED || !supportBatchProcessing()
                || BatchProcessor.getInstance().getBatchSize() + (isMergingAudio() ? 0 : getSelectedMediaFiles().size()) < getMaxAllowedBatchProcess(this)
                && (!isMergingAudio() || getSelectedMediaFiles().size() < getMaxAllowedFreeMerge(this));
    }

    @Override
    public void hideSortAndOrderMenu() {
        super.hideSortAndOrderOptionMenu();
    }

    @Override
    public void showSortAndOrderMenu() {
        super.resetOptionMenu();
    }

    @Override
    public void showGlobalSearchList(String query) {
        setToolbarTitle("");
    }

    /**
     * Chooses between the two title arrays the same way onPageSelected does.
     */
    private void setToolbarTitleBasedOnViewPagerPosition(int viewPagerPosition) {
        setToolbarTitle(Utilities.isAboveAndroidNine() ? alternateTabTitles[viewPagerPosition] : tabTitles[viewPagerPosition]);
    }

    /**
     * A file is appended only when its path is not already marked selected, so repeated select
     * callbacks add it once. For example, selecting A twice gives [A], and deselecting it gives []
     * with the map holding {A=false}.
     */
    @Override
    public void onMediaSelectionChanged(MediaFile mediaFile, boolean selected) {
        if (selectedItems == null)
            selectedItems = new HashMap<>();

        if (selected && (!selectedItems.containsKey(mediaFile.getFilePath()) || !selectedItems.get(mediaFile.getFilePath()))) {
            getSelectedMediaFiles().add(mediaFile);
        } else if (!selected) {
            removeFile(mediaFile);
        }
        selectedItems.put(mediaFile.getFilePath(), selected);
        updateSelectionController();
    }

    /**
     * Same bookkeeping as the MediaFile overload, for callbacks that carry a VideoFile.
     */
    @Override
    public void onMediaSelectionChanged(VideoFile videoFile, boolean selected) {
        if (selectedItems == null)
            selectedItems = new HashMap<>();

        if (selected && (!selectedItems.containsKey(videoFile.getFilePath()) || !selectedItems.get(videoFile.getFilePath()))) {
            getSelectedMediaFiles().add(videoFile);
        } else if (!selected) {
            removeFile(videoFile);
        }
        selectedItems.put(videoFile.getFilePath(), selected);
        updateSelectionController();
    }

    /**
     * Synchronized on the activity. It removes the object by equals first and otherwise removes
     * the first entry with the same path; the break right after that remove stops the loop before
     * the iterator runs again, so no ConcurrentModificationException is thrown.
     */
    private synchronized void removeFile(MediaFile mediaFile) {
        if (getSelectedMediaFiles().contains(mediaFile)) {
            getSelectedMediaFiles().remove(mediaFile);
        } else {
            for (MediaFile f : getSelectedMediaFiles()) {
                if (f.getFilePath().equals(mediaFile.getFilePath())) {
                    getSelectedMediaFiles().remove(f);
                    break;
                }
            }
        }
    }

    /**
     * The button text is built from the "done" label and the count, for example "done" with 3; the
     * bar is visible only for a non-empty list.
     */
    private void updateSelectionController() {
        sendSelectedFilesBtn.setText(getResources().getString(R.string.selected_file_count_new, getStringArg(), getSelectedMediaFiles().size()));
        if (getSelectedMediaFiles().size() > 0) {
            multiSelectionController.setVisibility(View.VISIBLE);
        } else multiSelectionController.setVisibility(View.GONE);
    }

    private void updateCurrentFragment() {
        currentFragment = getCurrentFragment();
    }

    /**
     * Returns the files list on the files page, and on the folder page returns the inner list
     * while also storing it in currentFragment; the browse page or any exception gives null.
     */
    public Fragment getCurrentFragment() {
        try {

            if (viewPager == null || pagerAdapter == null)
                return null;
            if (currentFragmentTitle.equals(getString(R.string.files_txt))) {
                return (MRListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            } else if (currentFragmentTitle.equals(getString(R.string.folder))) {
                return currentFragment = ((FolderListFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).getCurrentFragment();
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Reads requestedFor again from the same bundle that onCreate already used.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        requestedFor = (ProcessorsFactory.ProcessorType) savedInstanceState.getSerializable("requested_for");
    }

    /**
     * Ignores taps inside the double-click window, then checks the extension against the audio
     * formats before starting the tool screen.
     */
    @Override
    public void onAudioSelected(MediaFile mediaFile) {
        if (clickOnProgress)
            return;
        handleDoubleClick();
        final Intent intent = getNextIntent();
        String extension = null;
        // The extension is the text after the last dot; a null file gets "~" and goes straight to
        // the error branch.
        if (mediaFile != null) {
            String path = mediaFile.getFilePath();
            try {
                extension = path.substring(path.lastIndexOf('.') + 1, path.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else extension = "~";
        if (mediaFile != null && extension != null) {
            // An unsupported extension stops here with a toast, and the 500 ms window is left to
            // expire by itself.
            if (!supportedAudioFormats.contains(extension.toLowerCase())) {
                Toast.makeText(MRFilePickerActivity.this, getString(R.string.unsupported_file_msg), Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Sends the path, name, duration, job, whole selection list and URI text, and
                // starts with NOTIFY_ON_BACK_REQUEST_CODE so the return clears the selection.
                showWaitDialog();
                intent.putExtra("path", mediaFile.getFilePath());
                intent.putExtra("name", mediaFile.getFileName());
                intent.putExtra("duration", mediaFile.getDurationInMillis());
                intent.putExtra("requested_for", requestedFor);
                intent.putExtra("SELECTED_FILES", selectedMediaFile);
                intent.putExtra("file_uri", mediaFile.getFileUri().toString());
                startActivityForResult(intent, NOTIFY_ON_BACK_REQUEST_CODE);
            }
        } else {
            // The double-click flag is cleared at once so the user can try another file straight
            // away.
            clickOnProgress = false;
            Toast.makeText(MRFilePickerActivity.this, "Error selecting file\nPlease try another one.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // can_add_frag is always saved as false; requestedFor is saved so a recreated picker
        // serves the same job.
        super.onSaveInstanceState(outState);
        outState.putBoolean("can_add_frag", false);
        outState.putSerializable("requested_for", requestedFor);
    }

    /**
     * Works like onAudioSelected but uses getSelectedFileFormat and the video formats, and it
     * gates some formats behind a purchase.
     */
    @Override
    public void onVideoSelected(MediaFile mediaFile) {

        if (clickOnProgress)
            return;
        handleDoubleClick();
        final Intent intent = getNextIntent();
        String extension = mediaFile != null ? getSelectedFileFormat(mediaFile.getFilePath()) : "~";
        if (mediaFile != null && extension != null) {
            if (!supportedVideoFormats.contains(extension.toLowerCase())) {
                Toast.makeText(MRFilePickerActivity.this, getString(R.string.unsupported_file_msg), Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Users who are not subscribed and pick a dav, dat or f4v file get the purchase
                // dialog instead of the tool screen.
                if (!Utilities.isSubscribedUser(this) && (extension.toLowerCase().endsWith("dav") || extension.toLowerCase().endsWith("dat") || extension.toLowerCase().endsWith("f4v"))) {
                    String message = getResources().getString(R.string.premium_format_message);
                    Utilities.createAndShowPrePurchaseDialog(this, getContentViewId(), message);
                    return;
                }
                showWaitDialog();
                intent.putExtra("path", mediaFile.getFilePath());
                intent.putExtra("name", mediaFile.getFileName());
                intent.putExtra("duration", mediaFile.getDurationInMillis());
                intent.putExtra("requested_for", requestedFor);
                intent.putExtra("SELECTED_FILES", selectedMediaFile);
                intent.putExtra("file_uri", mediaFile.getFileUri().toString());
                startActivityForResult(intent, NOTIFY_ON_BACK_REQUEST_CODE);
            }
        } else {
            clickOnProgress = false;
            Toast.makeText(MRFilePickerActivity.this, "Error selecting file\nPlease try another one.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Goes straight to the tool when exactly one file is selected, when the job takes one file, or
     * for VIDEO_CONVERTER at any count; otherwise the selection list viewer opens. For example,
     * AUDIO_CONVERTER with three files opens SelectedfileListViewerActivity, and with one file it
     * opens AudioConverterActivity.
     */
    private Intent getNextIntent() {
        if (getTotalSelectionCount() == 1 || !needMultiSelection()
                || requestedFor == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {

            switch (requestedFor) {
                case AUDIO_CUTTER:
                case AUDIO_TRIMMER:
                    return new Intent(MRFilePickerActivity.this, AudioCutterActivity.class);
                case AUDIO_CONVERTER:
                    return new Intent(MRFilePickerActivity.this, AudioConverterActivity.class);
                case AUDIO_MERGER:
                    return new Intent(MRFilePickerActivity.this, AudioMergeActivity.class);
                case VIDEO_CONVERTER:
                    return new Intent(MRFilePickerActivity.this, VideoConverterActivity.class);
                case VIDEO_TO_AUDIO:
                    return new Intent(MRFilePickerActivity.this, VideoToAudioActivity.class);
                case VIDEO_CUTTER:
                    return new Intent(MRFilePickerActivity.this, VideoCutterActivity.class);
                default:
                    return new Intent();
            }
        } else {
            return new Intent(MRFilePickerActivity.this, SelectedfileListViewerActivity.class);
        }
    }

    @Override
    public void onDefaultFilePickerSelected() {
        openDefaultFilePicker();
    }

    /**
     * Skipped while the activity is finishing, where showing a dialog would fail.
     */
    private void showWaitDialog() {
        if (!isFinishing())
            getWaitDialog().show();
    }

    private void hideWaitDialog() {
        getWaitDialog().dismiss();
    }

    /**
     * Created on first use from Utilities and reused afterwards.
     */
    private ProgressDialog getWaitDialog() {
        if (waitDialog == null)
            waitDialog = Utilities.getWaitDialog(this);
        return waitDialog;
    }

    /**
     * Dismisses the wait dialog left from starting a tool screen and resumes the banner if one
     * exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideWaitDialog();
        if (mKpBannerController != null)
            mKpBannerController.onBannerResume();
        if (selectedItems != null && !selectedItems.isEmpty()) {
        }

    }

    /**
     * Tells the file list and the folder browser's current list to clear their checked state once
     * the selection stores have been emptied; a failed cast or a missing inner list is swallowed.
     */
    private void notifySelectionChanged() {
        try {
            // Only calls into the fragments when all three pages exist.
            if (viewPager != null && pagerAdapter != null && pagerAdapter.getCount() > 2) {
                ((MRListFragment) pagerAdapter.getFileFragment()).notifySelectionRemoved();
                ((FolderListFragment) pagerAdapter.getFolderFragment()).getCurrentFragment().notifySelectionRemoved();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lets the banner controller release its resources once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null)
            mKpBannerController.onBannerDestroy();

    }

    /**
     * Pauses the banner together with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null)
            mKpBannerController.onBannerPause();
    }

    /**
     * Also dismisses the wait dialog here, in case the activity stops without coming back to
     * onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        hideWaitDialog();
    }

    /**
     * On the folder page FolderListFragment handles the press first; if it reports true, the press
     * is consumed and the folder list is marked as shown.
     */
    @Override
    public void onBackPressed() {
        if (currentFragmentTitle.equals(getString(R.string.folder))) {
            if (((FolderListFragment) pagerAdapter.getFolderFragment()).backpressed()) {
                showingFolderList = true;
                return;
            }

        }
        // With exactly one back-stack entry, the sort menu and the select-all box are reset before
        // the entry is popped.
        if(getSupportFragmentManager().getBackStackEntryCount()==1 && !isFinishing()) {

            super.hideSortAndOrderOptionMenu();
            updateSelectAllCheck(false);
            hideAllSelectionCheck();
        }

        // Leaving with an empty back stack counts one more entry in
        // MetaData.MAIN_PAGE_ENTRY_COUNTER.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            MetaData.MAIN_PAGE_ENTRY_COUNTER++;
        }

        super.onBackPressed();
    }

    /**
     * For free users on batch jobs, the would-be count is the queue plus the selection plus the
     * new pick, or the queue plus 1 when merging. For example, with a cap of 5, a queue of 3 and 1
     * file selected, 3+2=5 is not above 5, so the picker opens; with 2 selected, 6 is above 5, so
     * it is blocked.
     */
    @Override
    public void openDefaultFilePicker() {
        if (User.type == User.Type.FREE && supportBatchProcessing()) {
            long processSize = BatchProcessor.getInstance().getBatchSize();
            long selectedProcessSize = isMergingAudio() ? 1 : getSelectedMediaFiles().size() + 1;
            if ((processSize + selectedProcessSize) > getMaxAllowedBatchProcess(this) ||
                    isMergingAudio() && getSelectedMediaFiles().size() + 1 > getMaxAllowedFreeMerge(this)) {
                // When blocked, the purchase dialog shows, and 500 ms later the pager returns to
                // the remembered page, since the call can come from the browse page.
                showPrePurchaseDialog();
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(currentFragmentPos);
                        }
                    }, 500);
                } catch (Exception e) {
                }
                return;
            }
        }

        // The flag passed is whether the job supports batches.
        openDefaultPicker(supportBatchProcessing());
    }

    @Override
    public void onClick(View view) {
        String notification = null;
        switch (view.getId()) {
            // Merging needs at least two files; a single file goes through the same checks as
            // tapping it, and more files open getNextIntent with the whole list.
            case R.id.selectionActionBtn:
                if (isMergingAudio() && (selectedMediaFile == null || selectedMediaFile.size() <= 1)) {
                    notification = getResources().getString(R.string.selection_less_then_two_error);
                } else {
                    if (selectedMediaFile == null) {
                        Toast.makeText(this, "Please select at least one file.", Toast.LENGTH_SHORT).show();
                    }
                    if (selectedMediaFile != null && selectedMediaFile.size() == 1) {
                        if (isAudioMode()) {
                            onAudioSelected(selectedMediaFile.get(0));
                        } else {
                            onVideoSelected(selectedMediaFile.get(0));
                        }
                        return;
                    } else {
                        showWaitDialog();
                        final Intent intent = getNextIntent();
                        intent.putExtra("SELECTED_FILES", selectedMediaFile);
                        intent.putExtra("requested_for", requestedFor);
                        startActivityForResult(intent, NOTIFY_ON_BACK_REQUEST_CODE);
                    }
                }
                break;
            // Preview only shows a toast, and only when a list exists.
            case R.id.previewBtn:
                if (selectedMediaFile != null) {
                    notification = "Previewing file list";
                }
                break;
            case R.id.default_file_picker_container:
                openDefaultFilePicker();
                break;
            // Select-all acts on the list in view and does nothing on the browse page.
            case R.id.select_all_check:
                if (getCurrentFragment() == null)
                    return;
                if (selectAllCheckBox.isChecked()) {
                    ((MRListFragment) getCurrentFragment()).selectAllMediaFiles();
                } else {
                    ((MRListFragment) getCurrentFragment()).unSelectAllMediaFiles();
                }

                break;
        }
        // One toast covers both the merge error and the preview message.
        if (notification != null) {
            Toast.makeText(this, notification, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts selected paths directly inside folderId. For example, with "/m/Music/" the path
     * "/m/Music/a.mp3" counts, while "/m/Music/Old/b.mp3" does not, because the rest "Old/b.mp3"
     * has a slash; entries marked false are skipped.
     */
    @Override
    public int getSelectionCount(String folderId) {
        int count = 0;

        if (selectedItems != null) {

            for (Map.Entry<String, Boolean> entry : selectedItems.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue() && key.contains(folderId) && !entry.getKey().substring(folderId.length()).contains("/")) {
                    count += 1;
                }
            }
        }

        return count;
    }

    /**
     * Counts only the ordered list, which holds only selected files.
     */
    @Override
    public int getTotalSelectionCount() {
        return getSelectedMediaFiles().size();
    }

    @Override
    public boolean isMediaSelected(String videoId) {
        // Looks the argument up among the stored file paths; an unknown key gives false.
        if (selectedItems != null && selectedItems.containsKey(videoId)) {
            return selectedItems.get(videoId);
        } else {
            return false;
        }
    }

    /**
     * The folder menu icon is shown only for fragment id 11, the id initView gives the file list.
     */
    @Override
    public void updateFolderOptionMenu(int fragmentIndex) {
        showFolderMenuIcon = false;
        if (fragmentIndex == 11) {
            showFolderMenuIcon = true;

        }
    }

    @Override
    public void updateFilePickerModeTitle(int fragmentId) {
        super.updatePickerTitle(fragmentId);
    }

    @Override
    public void showAllSelectionCheck() {
        selectAllCheckBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideAllSelectionCheck() {
        // INVISIBLE keeps the box's space in the layout, unlike GONE.
        selectAllCheckBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateSelectAllCheck(boolean isChecked) {
        selectAllCheckBox.setChecked(isChecked);
    }

    /**
     * The ad holder shows only when asked and only for FREE users; for example, a subscribed user
     * always gets GONE.
     */
    @Override
    public void updateCrossPromoVisibility(boolean visibilityStatus) {
        int visibility = !visibilityStatus || User.type != User.Type.FREE ? View.GONE : View.VISIBLE;
        adHolder.setVisibility(visibility);
    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    /**
     * Null-safe, unlike the switches in needMultiSelection and isAudioMode; it covers the same
     * four jobs that allow several files.
     */
    private boolean supportBatchProcessing() {
        if (requestedFor == null)
            return false;

        return requestedFor == ProcessorsFactory.ProcessorType.AUDIO_MERGER ||
                requestedFor == ProcessorsFactory.ProcessorType.AUDIO_CONVERTER ||
                requestedFor == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER ||
                requestedFor == ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO;
    }

    /**
     * The batch cap comes from KPAdIDRetriever for this context.
     */
    private long getMaxAllowedBatchProcess(Context context) {
        return KPAdIDRetriever.getInstance().getMaxAllowedBatchProcess(context);
    }

    /**
     * The merge cap comes from KPAdIDRetriever for this context.
     */
    private long getMaxAllowedFreeMerge(Context context) {
        return KPAdIDRetriever.getInstance().getMaxAllowedFreeMerge(context);
    }

    private String getStringArg() {
        return getString(R.string.done);
    }

    /**
     * Builds the controller with two banner ids from Utilities.getBannerId, the priority policy
     * and adHolder, then requests banners; on an exception the controller may stay null, and the
     * lifecycle calls then skip it.
     */
    private void showKPBannerAd() {
        try {
            mKpBannerController = new KPBannerController.Builder(MRFilePickerActivity.this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(adHolder)
                    .build();
            mKpBannerController.requestBannerAds();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the cross-promo banner into ad_holder.
     */
    private void showKPCrossPromoAd() {
        MRCrossBannerController bannerController = new MRCrossBannerController(this);
        bannerController.loadMRBannerController(findViewById(R.id.ad_holder));
    }

    /**
     * A regular banner loads only with a network, with ads not disabled, and when cross-promo
     * cannot show; every other case loads the cross-promo banner.
     */
    private void loadBannerAd(boolean adsDisabled) {
        if (KPUtils.isNetworkPresent(this) && !adsDisabled && !KPCrossUtils.canShowCrossPromo(this)) {
            showKPBannerAd();
        } else {
            showKPCrossPromoAd();
        }

    }

    /**
     * The merge message is used when merging with the queue still below the batch cap; otherwise
     * the batch message shows the cap as an int. For example, with a cap of 5, a queue of 2 while
     * merging gives the merge message, and a queue of 5 gives the batch message with 5.
     */
    @Override
    public void showPrePurchaseDialog() {
        String message = BatchProcessor.getInstance().getBatchSize() < getMaxAllowedBatchProcess(this) && isMergingAudio() ? getString(R.string.pre_purchase_dialog_merge_msg) : getString(R.string.pre_purchase_dialog_msg, (int) getMaxAllowedBatchProcess(this));
        Utilities.createAndShowPrePurchaseDialog(MRFilePickerActivity.this, getContentViewId(), message);
    }

    /**
     * A failure, such as no action bar, is printed and the title stays unchanged.
     */
    public void setToolbarTitle(String s) {
        try {
            getSupportActionBar().setTitle(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
