/*
 * Robolectric tests for the home screen's settings, about, emergency update, in-app update and
 * rate-us flows, run with a paused main looper. Because the looper is paused, each step that
 * clicks or starts a screen is followed by an idle so posted work and dialogs actually run. setUp
 * resets storage through TestMedia, and preferences written before home() are what the screen
 * reads when it is created. Results are read from MetaData's static folders, SharedPref, visible
 * text views, and the intents that the activity or application shadows record as started.
 */
package com.draranor.audio_video_manager.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.adController.KPAdConstant;
import com.draranor.audio_video_manager.multithreading.Constants;
import com.draranor.audio_video_manager.settings.StorageListAdapter;
import com.draranor.audio_video_manager.usecase.AppUpdateUseCase;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeScreenTest {
    /**
     * The same context backs SharedPref and the default preferences, so values the tests store
     * here are the ones the screens read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestMedia.useFreshStorage();
    }

    /**
     * setup() runs create, start and resume, and the idle then runs anything those steps posted to
     * the main looper.
     */
    private static OptionSelectorActivity home() {
        OptionSelectorActivity home = Robolectric.buildActivity(OptionSelectorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Idling first lets a dialog shown through a posted message exist before the latest one is
     * fetched; the cast assumes an appcompat AlertDialog.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsMoveTheAppFolderToTheChosenStorageForEveryTool() {
        // Starting from a saved non-default folder makes choosing the default row a real move
        // rather than a no-op.
        String old = new File(android.os.Environment.getExternalStorageDirectory(), "Old").getPath();
        SharedPref.updateStorageLocation(app, old);
        OptionSelectorActivity home = home();
        home.findViewById(R.id.settings_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file is placed in the cutter folder as it stands before the move; the final
        // assertions expect it under the new folder and gone from this path.
        File oldOutput = new File(MetaData.AUDIO_CUTTER_DIR, "cut.mp3");
        TestMedia.write(oldOutput, "audio");

        home.findViewById(R.id.language_settings).performClick();
        // The language row hands off to the system locale settings instead of handling language
        // inside the app.
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        home.findViewById(R.id.storage_location_settings).performClick();
        // findList walks the dialog's view tree because the list is located by type, not by id.
        ListView rows = findList(latestDialog().getWindow().getDecorView());
        // A row built with a null convertView is clicked directly; the assertions below expect row
        // 0 to be the default location.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.radioButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String chosen = Utilities.getDefaultStorageLocation();
        assertEquals(chosen, MetaData.APP_DIRECTORY);
        assertEquals(chosen, SharedPref.getStorageLocation(app));
        assertEquals(chosen, ((TextView) home.findViewById(R.id.storage_location)).getText().toString());
        // Both a tool folder and the temporary file path must follow the new root, not only
        // APP_DIRECTORY.
        assertTrue(MetaData.VIDEO_CONVERTER_DIR.startsWith(chosen) && Constants.tempFilePath.startsWith(chosen));
        assertTrue("the old outputs moved along", new File(MetaData.AUDIO_CUTTER_DIR, "cut.mp3").exists());
        assertFalse(oldOutput.exists());
    }

    @Test
    public void anSdCardLocationIsTakenOnlyAfterTheWarning() {
        OptionSelectorActivity home = home();
        String[] taken = new String[1];
        // The second entry sits under the volume root "/storage/1A2B", which is the path whose
        // state is changed below.
        List<String> locations = Arrays.asList(Utilities.getDefaultStorageLocation(), "/storage/1A2B/Android/data/app/files/avm");
        ListView rows = new ListView(home);
        // A one-element array lets the lambda record the chosen path, since captured locals must
        // be effectively final.
        rows.setAdapter(new StorageListAdapter(home, R.layout.storage_list_item, locations.get(0), locations, path -> taken[0] = path));
        RadioButton sdCard = rows.getAdapter().getView(1, null, rows).findViewById(R.id.radioButton);
        // With both the primary storage and the volume unmounted, the click gives a toast instead
        // of the warning dialog.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        ShadowEnvironment.setExternalStorageState(new java.io.File("/storage/1A2B"), android.os.Environment.MEDIA_UNMOUNTED);
        sdCard.performClick();
        assertEquals("External Storage Is Not Writable", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(new java.io.File("/storage/1A2B"), android.os.Environment.MEDIA_MOUNTED);
        sdCard.performClick();
        AlertDialog warning = latestDialog();
        assertEquals(app.getString(R.string.app_uninstalling_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Declining must leave the callback unused and the radio button unchecked, so that a
        // second click shows the warning again.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(taken[0]);
        assertFalse(sdCard.isChecked());
        sdCard.performClick();
        // Only the positive button of the second warning hands the volume path to the callback.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(locations.get(1), taken[0]);
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsFallBackToTheDefaultLocationWhenTheSavedOneIsNotWritable() {
        // A path under /proc cannot be written to, so opening settings must reset the saved path,
        // MetaData and the label to the default.
        SharedPref.updateStorageLocation(app, "/proc/not-writable");
        OptionSelectorActivity home = home();
        home.findViewById(R.id.settings_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Utilities.getDefaultStorageLocation(), SharedPref.getStorageLocation(app));
        assertEquals(Utilities.getDefaultStorageLocation(), MetaData.APP_DIRECTORY);
        assertEquals(Utilities.getDefaultStorageLocation(), ((TextView) home.findViewById(R.id.storage_location)).getText().toString());
    }

    @Test
    public void aboutShowsTheAppsVersionAndTheReleaseNotes() throws Exception {
        OptionSelectorActivity home = home();
        home.findViewById(R.id.about_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shown version must match the versionName from the package manager, not a fixed
        // string.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) home.findViewById(R.id.version_name)).getText().toString());
        home.findViewById(R.id.release_note_btn).performClick();
        AlertDialog notes = latestDialog();
        assertEquals(app.getString(R.string.release_notes_text),
                ((TextView) notes.findViewById(android.R.id.message)).getText().toString());
        // Confirming the release notes records WHATS_NEW_GUIDE as false, which the last assertion
        // reads with a default of true so an unset key fails.
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("WHATS_NEW_GUIDE", true));
    }

    @Test
    public void emergencyUpdateScreenOpensTheStoreLink() {
        // The JSON goes in before the screen is built, so on creation the screen shows update_msg
        // and makes the button open app_store_link.
        String link = "market://details?id=" + app.getPackageName();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(KPAdConstant.emergencyUpdateKey,
                "{\"need_emergency_update\":true,\"app_store_link\":\"" + link + "\",\"update_msg\":\"Please update\"}").commit();
        OptionSelectorActivity home = home();
        assertEquals("Please update", ((TextView) home.findViewById(R.id.update_msg)).getText().toString());
        home.findViewById(R.id.update_btn).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(link, store.getDataString());
    }

    /**
     * Returns true only for a dialog that is showing and whose message is the rate-us text; a null
     * dialog or one with no message view gives false.
     */
    private static boolean asksForRating(AlertDialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message != null && dialog.isShowing()
                && message.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.rate_us_msg));
    }

    @Test
    public void rateUsComesAfterSavedFilesAtTheRemoteFrequencyUntilRated() {
        // A frequency of 2 means the prompt should appear once two files have been saved.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(KPAdConstant.rate_us_frequency, 2).commit();
        File in = TestMedia.audio("tone.wav", 1);
        AudioConverterActivity screen = Robolectric.buildActivity(AudioConverterActivity.class,
                new Intent(app, AudioConverterActivity.class).putExtra("path", in.getPath()).putExtra("name", "tone")
                        .putExtra("duration", 1000L).putExtra("SELECTED_FILES", TestMedia.asList(TestMedia.audioFile(in, 1000))))
                .setup().get();
        // The counter is set to 1 directly to stand for one earlier save, which is below the
        // frequency of 2.
        MetaData.CURRENT_COUNTER = 1;
        screen.checkAndShowRateUsDialog();
        assertFalse("one saved file is below the frequency", asksForRating(latestDialog()));

        // A real conversion raises the counter from 1 to 2, which reaches the frequency, so the
        // prompt should follow the save.
        screen.findViewById(R.id.convert_btn).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestMedia.await("the saved file", () -> MetaData.CURRENT_COUNTER == 2, 20000);
        AlertDialog rateUs = latestDialog();
        assertTrue(asksForRating(rateUs));
        rateUs.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mail intent is recorded on the application's shadow, not the activity's, so it is
        // read from app.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        // Even a count well past the frequency must not ask again after the neutral answer.
        MetaData.CURRENT_COUNTER = 10;
        screen.checkAndShowRateUsDialog();
        assertFalse("not asked again once answered", asksForRating(latestDialog()));
    }

    @Test
    public void theInAppUpdateIsForcedOnlyWhenThisVersionIsListed() {
        OptionSelectorActivity home = home();
        // "12" alone must not force the update, while the list containing 11, with mixed ";" and
        // "," separators and spaces, must; the expectation treats 11 as this app's version.
        for (String listed : new String[]{"12", "10; 11 ,12"}) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(KPAdConstant.forceUpdateVersionsKey, listed).commit();
            // A fresh fake store per round keeps the previous round's immediate flow from carrying
            // over.
            FakeAppUpdateManager store = new FakeAppUpdateManager(app);
            store.setUpdateAvailable(12);
            new AppUpdateUseCase(store).checkForAppUpdate(home);
            shadowOf(Looper.getMainLooper()).idle();
            // The listed string is the failure message, so a failing round shows which list was
            // used.
            assertEquals(listed, listed.contains("11"), store.isImmediateFlowVisible());
        }
    }
}
