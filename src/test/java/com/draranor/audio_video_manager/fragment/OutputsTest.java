/*
 * Robolectric tests of the screen that lists what each tool has saved, with one pager page per
 * tool. Each test starts from fresh storage with storage permissions granted. `saved` puts a file
 * in a tool's output folder and registers it in the media store, so the screen's queries can find
 * it. `currentList` runs the main looper until the current page's list has rows, then lays the
 * list out. `tap` then drives plays, selections, deletes and shares by sending touch events to the
 * first row.
 */
package com.draranor.audio_video_manager.fragment;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.activity.OutputsActivity;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OutputsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestMedia.useFreshStorage();
        // Grants both storage permissions on the shadow application before any screen is built, so
        // the screen's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Makes a 1-second audio file, moves it into the given folder and records its new path in the
     * media store. Without that last step the list query would not return the file.
     */
    private static File saved(String dir, String name) {
        File made = TestMedia.audio(name, 1);
        File output = new File(dir, name);
        made.renameTo(output);
        Utilities.addMediaEntry(RuntimeEnvironment.getApplication(), output.getPath());
        return output;
    }

    /**
     * Idles the main looper first so posted loading work runs. It then waits up to 10000 ms for a
     * non-empty adapter. Only after that is the list given a 1000 by 1000 layout, because rows
     * exist as children only once it is laid out, and `tap` and `getChildAt(0)` need them.
     */
    private static RecyclerView currentList(OutputsActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.getCurrentFragment().getView().findViewById(R.id.folder_list_recycler_view);
        TestMedia.await("the outputs", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    @Test
    public void listsEachToolsOutputsPlaysSharesAndDeletesThem() {
        File converted = saved(MetaData.AUDIO_CONVERTER_DIR, "song.mp3");
        saved(MetaData.AUDIO_MERGER_DIR, "mix.mp3");
        File clip = new File(MetaData.AUDIO_MERGER_DIR, "clip.mp4");
        TestMedia.video("clip.mp4", 1).renameTo(clip);
        Utilities.addMediaEntry(app, clip.getPath());
        // The recent tool is the audio converter, and the assertions below expect the pager to
        // open on page 1 of the six pages.
        SharedPref.updateRecentProcessorType(app, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        OutputsActivity screen = Robolectric.buildActivity(OutputsActivity.class).setup().get();
        assertEquals(6, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());

        RecyclerView list = currentList(screen);
        // Only song.mp3 is in the converter folder; the merger's two files must not show on this
        // page.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("song.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.audioNameTextView)).getText().toString());

        tap(list, false);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The play intent's data is compared by media-store row id, taken from both uris.
        assertEquals(ContentUris.parseId(Utilities.getUriUsingCursor(app, converted.getPath(), true)), ContentUris.parseId(play.getData()));

        // A long press selects the row, which makes the delete action available.
        tap(list, true);
        screen.findViewById(R.id.action_delete).performClick();
        TestMedia.await("the empty list", () -> list.getVisibility() != android.view.View.VISIBLE, 10000);
        assertFalse(converted.exists());
        assertNull(Utilities.getUriUsingCursor(app, converted.getPath(), true));
        // After the delete the list is hidden and its adapter must report zero rows.
        assertEquals("the emptied list keeps no closed cursor", 0, list.getAdapter().getItemCount());

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The pager was just moved to page 2, the merger's page, which holds mix.mp3 and clip.mp4.
        RecyclerView merged = currentList(screen);
        assertEquals(2, merged.getAdapter().getItemCount());
        // The order of the two rows is not fixed, so the test finds which index holds the video.
        int video = ((TextView) merged.getChildAt(0).findViewById(R.id.audioNameTextView)).getText().toString().equals("clip.mp4") ? 0 : 1;
        // One holder is bound first to the video and then to the audio row. The music icon must
        // replace the video's picture when a row is reused.
        RecyclerView.ViewHolder row = merged.getAdapter().createViewHolder(merged, 0);
        merged.getAdapter().bindViewHolder(row, video);
        merged.getAdapter().bindViewHolder(row, 1 - video);
        assertEquals("a row reused for audio shows the music icon", R.drawable.avm_music_icon,
                shadowOf(((ImageView) row.itemView.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        tap(merged, true);
        screen.findViewById(R.id.action_share).performClick();
        // Sharing goes through a chooser, so the send intent is read from the chooser's
        // `EXTRA_INTENT`.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue("one file is shared as one stream", share.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
    }

    @Test
    public void aScreenLeftBeforeTheBannerDelayLoadsNoBanner() {
        // The screen is destroyed straight after setup. Two seconds of looper time then let any
        // delayed banner task run, and the holder must stay empty.
        OutputsActivity screen = Robolectric.buildActivity(OutputsActivity.class).setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.ad_holder)).getChildCount());
    }

    /**
     * Touches the centre of the first row. For a long press, one second of looper time passes
     * between down and up so the long-press callback fires. A short tap sends up right after down.
     * The final idle runs the click handlers.
     */
    private static void tap(RecyclerView list, boolean longPress) {
        float x = list.getChildAt(0).getWidth() / 2f, y = list.getChildAt(0).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
