/*
 * Drives the media file picker and the screens it opens under Robolectric with a paused main
 * looper. Setup gives fresh storage, grants storage permissions and scans two audio files and one
 * video into the media store, so an audio tool's files page should list two entries and a video
 * tool only the clip. Helpers open the picker for a tool, dismiss any opening dialog, switch pages
 * by title, lay out a list to read its row titles and wait for expected titles. Tests cover
 * sorting and search, folder browsing across stop and recreate, results from the system picker,
 * selecting and reviewing files, and the free batch limit.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.providers.media.MediaStoreProvider;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.ItemTouchHelper.ItemTouchHelperAdapter;
import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.AudioCutterActivity;
import com.draranor.audio_video_manager.activity.SelectedfileListViewerActivity;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PickerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestMedia.useFreshStorage();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.audio("beta.mp3", 1);
        TestMedia.audio("alpha.wav", 2);
        TestMedia.video("clip.mp4", 1);
        MediaStoreProvider.scan(app, TestMedia.dir());
    }

    /**
     * The REQUESTED_FOR extra picks the tool; an opening dialog is dismissed so later taps reach
     * the pager, and the files page is found by its title rather than by position.
     */
    private MRFilePickerActivity openPicker(ProcessorsFactory.ProcessorType tool) {
        MRFilePickerActivity picker = Robolectric.buildActivity(MRFilePickerActivity.class,
                new Intent(app, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", tool)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        ViewPager pager = picker.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (pager.getAdapter().getPageTitle(i).equals(picker.getString(R.string.files_txt))) pager.setCurrentItem(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static RecyclerView filesList(MRFilePickerActivity picker) {
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((ViewPager) picker.findViewById(R.id.viewpager)).getAdapter();
        // The files list lives in the fragment that the pager's adapter hands out as its file
        // fragment.
        return adapter.getFileFragment().getView().findViewById(R.id.folder_list_recycler_view);
    }

    private static List<String> shownTitles(RecyclerView list) {
        // No adapter yet yields an empty list, so a waiting caller can retry instead of failing.
        if (list.getAdapter() == null) return List.of();
        // Lists here are not attached to a window, so measuring and laying out by hand makes rows
        // exist; 2000 px of height fits every row these tests use.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audioNameTextView)).getText().toString());
        }
        return titles;
    }

    private static void menu(MRFilePickerActivity picker, int... items) {
        for (int item : items) shadowOf(picker).clickMenuItem(item);
    }

    private static void assertShows(RecyclerView list, List<String> titles) {
        // Waits up to 10000 ms for the shown titles to equal the expected ones, in the same order.
        TestMedia.await("the list " + titles, () -> shownTitles(list).equals(titles), 10000);
    }

    @Test
    public void theFilesListOnlyShowsTheToolsMediaSortedOrderedAndSearched() {
        MRFilePickerActivity picker = openPicker(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        RecyclerView list = filesList(picker);
        // Only the two audio files count for the converter; the video must never show here.
        TestMedia.await("the files", () -> shownTitles(list).size() == 2, 10000);
        menu(picker, R.id.action_order_title, R.id.action_sort_asc);
        assertShows(list, List.of("alpha.wav", "beta.mp3"));
        menu(picker, R.id.action_sort_dsc);
        assertShows(list, List.of("beta.mp3", "alpha.wav"));
        // The direction stays descending from the step before, so ordering by duration is expected
        // to give alpha.wav first.
        menu(picker, R.id.action_order_duration);
        assertShows(list, List.of("alpha.wav", "beta.mp3"));
        picker.performSearch("bet");
        assertShows(list, List.of("beta.mp3"));
        // A lone "(" must leave an empty list rather than fail the search.
        picker.performSearch("(");
        assertShows(list, List.of());

        MRFilePickerActivity videos = openPicker(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
        assertShows(filesList(videos), List.of("clip.mp4"));

        MRFilePickerActivity trimmer = openPicker(ProcessorsFactory.ProcessorType.AUDIO_TRIMMER);
        RecyclerView trims = filesList(trimmer);
        TestMedia.await("the files", () -> shownTitles(trims).size() == 2, 10000);
        // In the trimmer, tapping a row opens the cutter straight away, with no selection step.
        trims.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioCutterActivity.class.getName(), shadowOf(trimmer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFolderOpensItsFilesEvenAfterTheStateIsSavedAndStaysOpenWhenTheScreenIsRecreated() {
        // The controller is kept so the test can drive stop, restart and recreate itself.
        ActivityController<MRFilePickerActivity> controller = Robolectric.buildActivity(MRFilePickerActivity.class,
                new Intent(app, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", ProcessorsFactory.ProcessorType.AUDIO_CONVERTER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (pager.getAdapter().getPageTitle(i).equals(controller.get().getString(R.string.folder))) pager.setCurrentItem(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // All test media sit in one folder, expected as a single row titled Media.
        assertShows(folderPage(controller.get()), List.of("Media"));

        // The folder row is tapped while the screen is stopped; its files must show once the
        // screen restarts and resumes.
        controller.pause().stop();
        folderPage(controller.get()).getChildAt(0).performClick();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(folderPage(controller.get()), List.of("alpha.wav", "beta.mp3"));

        // Recreating rebuilds the screen from saved state, and the opened folder must still be
        // showing.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(folderPage(controller.get()), List.of("alpha.wav", "beta.mp3"));
        // Back must report that it left the folder, returning the page to the folder list.
        assertTrue(openFolders(controller.get()).backpressed());
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(folderPage(controller.get()), List.of("Media"));
    }

    /**
     * Returns null when no folder fragment is attached.
     */
    private static FolderListFragment openFolders(MRFilePickerActivity picker) {
        for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FolderListFragment) return (FolderListFragment) fragment;
        }
        return null;
    }

    private static RecyclerView folderPage(MRFilePickerActivity picker) {
        return openFolders(picker).getCurrentFragment().getView().findViewById(R.id.folder_list_recycler_view);
    }

    @Test
    public void severalFilesFromTheSystemPickerOpenTheListAndEndTheProgress() {
        MRFilePickerActivity picker = openPicker(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        // Two file URIs in one ClipData stand for a multi-item result from the system picker,
        // delivered straight to onActivityResult with request code 111.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(TestMedia.dir(), "alpha.wav")));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(TestMedia.dir(), "beta.mp3"))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        picker.onActivityResult(111, Activity.RESULT_OK, picked);
        // The looper is idled inside the wait so posted result work can run; peek leaves the
        // intent for the assertion below.
        TestMedia.await("the list viewer", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(picker).peekNextStartedActivity() != null;
        }, 10000);
        assertEquals(SelectedfileListViewerActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        View progress = ((ViewPagerAdapter) ((ViewPager) picker.findViewById(R.id.viewpager)).getAdapter())
                .getFileFragment().getView().findViewById(R.id.loading_indicator);
        // The loading indicator must be gone once the list viewer is opened.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void picksSeveralAudioFilesReviewsThemAndOpensTheTool() {
        MRFilePickerActivity picker = openPicker(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        RecyclerView list = filesList(picker);
        menu(picker, R.id.action_order_title, R.id.action_sort_asc);
        assertShows(list, List.of("alpha.wav", "beta.mp3"));
        // With title ascending, the first two rows are alpha.wav then beta.mp3, and tapping both
        // selects them.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        picker.findViewById(R.id.selectionActionBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(SelectedfileListViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, ((ArrayList<MediaFile>) next.getSerializableExtra("SELECTED_FILES")).size());

        SelectedfileListViewerActivity viewer = Robolectric.buildActivity(SelectedfileListViewerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        RecyclerView rows = viewer.findViewById(R.id.file_list_recyclerview);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        long now = SystemClock.uptimeMillis();
        // A touch-down on the first row's drag handle must leave the subtitle at two files.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.handle)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("2 file", viewer.getSupportActionBar().getSubtitle());
        // Swiping the first row away removes alpha.wav, so the button shows a count of one and
        // only beta.mp3 is handed to the converter, whose path extra is that file's path.
        new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) rows.getAdapter())
                .onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        TextView button = viewer.findViewById(R.id.selectioncompletebutton);
        assertEquals(viewer.getString(R.string.convert) + "(1)", button.getText().toString());
        button.performClick();
        Intent tool = shadowOf(viewer).getNextStartedActivity();
        assertEquals(AudioConverterActivity.class.getName(), tool.getComponent().getClassName());
        ArrayList<MediaFile> left = (ArrayList<MediaFile>) tool.getSerializableExtra("SELECTED_FILES");
        assertEquals("beta.mp3", left.get(0).getFileNameWithExtension());
        assertEquals(left.get(0).getFilePath(), tool.getStringExtra("path"));
    }

    @Test
    public void aFreeUserCannotPickMoreThanTheBatchLimit() {
        // A third audio file is written and scanned so the list holds three rows, one more than
        // the limit of 2.
        TestMedia.audio("gamma.mp3", 1);
        MediaStoreProvider.scan(app, TestMedia.dir());
        MRFilePickerActivity picker = openPicker(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        RecyclerView list = filesList(picker);
        TestMedia.await("the files", () -> shownTitles(list).size() == 3, 10000);
        // Selecting the third file must raise the purchase dialog with the limit 2 in its message,
        // and only two files are passed on.
        for (int i = 0; i < 3; i++) list.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picker.getString(R.string.pre_purchase_dialog_msg, 2),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        picker.findViewById(R.id.selectionActionBtn).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(2, ((ArrayList<MediaFile>) next.getSerializableExtra("SELECTED_FILES")).size());
    }
}
