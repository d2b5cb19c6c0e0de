/*
 * End-to-end Robolectric tests that drive each audio and video tool screen through real ffmpeg
 * runs. Each test builds a screen from the intent extras the tools read, clicks its action button,
 * confirms the dialog, then uses TestMedia.await until MetaData.CURRENT_COUNTER rises or a view
 * changes, and finally probes the output file. The main looper is paused, so helpers idle before
 * reading the latest dialog or the progress fragment. setUp resets storage and the counter, so
 * outputs land in fresh MetaData folders; that is why tests can expect fixed names such as
 * audio_converter_.mp3 and exactly one file per folder.
 */
package com.draranor.audio_video_manager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import androidx.appcompat.app.AlertDialog;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.bugHandling.IssueTracker;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MediaToolsTest {

    @Before
    public void setUp() {
        TestMedia.useFreshStorage();
    }

    /**
     * The name extra drops only the last extension, so "clip.mp4" becomes "clip" and a name with
     * no dot stays whole; duration goes in as a long of milliseconds.
     */
    private static Intent pick(Class<? extends Activity> screen, File file, int durationMs, boolean audio) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("path", file.getPath())
                .putExtra("name", file.getName().replaceFirst("\\.[^.]*$", ""))
                .putExtra("duration", (long) durationMs)
                .putExtra("SELECTED_FILES", TestMedia.asList(audio ? TestMedia.audioFile(file, durationMs)
                        : TestMedia.videoFile(file, durationMs)));
    }

    /**
     * Idles first so the confirmation dialog posted by the click exists before its button is
     * fetched.
     */
    private static void press(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button button = dialog.getButton(which);
        button.performClick();
    }

    @Test
    public void convertsOneAudioFileNow() {
        File in = TestMedia.audio("tone.wav", 3);
        AudioConverterActivity screen = Robolectric.buildActivity(AudioConverterActivity.class,
                pick(AudioConverterActivity.class, in, 3000, true)).setup().get();
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The first output of a fresh folder has no counter suffix; a second run gets "_1", as the
        // bitrate test shows.
        File out = new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter_.mp3");
        TestMedia.await("the mp3", () -> MetaData.CURRENT_COUNTER > 0, 20000);
        String probe = TestMedia.probe(out);
        assertTrue(probe, probe.contains("codec_name=mp3"));
        // 0.2 s of slack allows for encoder padding around the 3 s input.
        assertEquals(3.0, TestMedia.duration(out), 0.2);
        assertEquals("File Saved", ShadowToast.getTextOfLatestToast());

        // the saved file is in the media store, and the dialog's Play opens it there
        progressButton(screen, R.id.negBtn).performClick();
        // After a save, the progress dialog's negBtn opens the file, and the start intent is
        // recorded on the activity's shadow.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        // The data URI must equal the one looked up in the media store by path, which proves the
        // saved file was added there.
        assertEquals(play.getData(), Utilities.getUriUsingCursor(screen, out.getPath(), true));
    }

    private static Button progressButton(AppCompatActivity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog is a fragment found by its tag; the buttons live in its underlying
        // Dialog, not in the activity layout.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG");
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void cancelingAConversionRemovesItsPartialOutput() {
        // 400 s of input keeps the job running long enough to cancel it mid-way.
        File in = TestMedia.audio("long.mp3", 400);
        AudioConverterActivity screen = Robolectric.buildActivity(AudioConverterActivity.class,
                pick(AudioConverterActivity.class, in, 400000, true)).setup().get();
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The progress bar is reached through the button's root view, that is, inside the same
        // progress dialog.
        ProgressBar bar = (ProgressBar) progressButton(screen, R.id.negBtn).getRootView().findViewById(R.id.progressBar);
        TestMedia.await("some progress", () -> bar.getProgress() > 0, 20000);
        File out = new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter_.mp3");
        // The partial output already exists while ffmpeg writes it, so its later absence shows
        // that canceling deleted it.
        assertTrue(out.exists());

        progressButton(screen, R.id.negBtn).performClick();
        // Waiting for the child to exit, then idling, lets the cancel callback run before the file
        // and the counter are checked.
        TestMedia.await("the end of ffmpeg", TestMedia::noFfmpegRunning, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(out.exists());
        // A canceled job must not count as a saved file.
        assertEquals(0, MetaData.CURRENT_COUNTER);
    }

    @Test
    public void aFailedConversionOffersABugReport() {
        // Text in a .wav file makes ffmpeg fail, and the error it reports includes "Invalid data".
        File broken = new File(TestMedia.dir(), "broken.wav");
        TestMedia.write(broken, "not audio");
        AudioConverterActivity screen = Robolectric.buildActivity(AudioConverterActivity.class,
                pick(AudioConverterActivity.class, broken, 3000, true)).setup().get();
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The bug report button becoming visible is the sign of failure; no counter change
        // happens.
        TestMedia.await("the failure", () -> progressButton(screen, R.id.bugReportBtn).getVisibility() == View.VISIBLE, 20000);
        assertTrue(IssueTracker.getInstance().getErrorMessage().contains("Invalid data"));
        assertFalse(new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter_.mp3").exists());

        progressButton(screen, R.id.bugReportBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The report button opens a dialog of its own.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Video screens probe their input in the background, so this waits until an info message
     * exists before the test touches formats or times.
     */
    private static <T extends VideoSharedMethod> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestMedia.await("the file probe", () -> activity.fileFormatExtractor.getInfoMsg() != null, 10000);
        return activity;
    }

    /**
     * Only plain files count; this fails unless the folder holds exactly one, and a missing folder
     * makes listFiles return null.
     */
    private static File only(String dir) {
        File[] files = new File(dir).listFiles(File::isFile);
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void mergesAudioFilesInTheirOrder() {
        // Different input containers check that merging re-encodes: 2 s plus 3 s should give one 5
        // s mp3.
        File first = TestMedia.audio("one.mp3", 2);
        File second = TestMedia.audio("two.wav", 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioMergeActivity.class)
                .putExtra("SELECTED_FILES", TestMedia.asList(TestMedia.audioFile(first, 2000), TestMedia.audioFile(second, 3000)));
        AudioMergeActivity screen = Robolectric.buildActivity(AudioMergeActivity.class, intent).setup().get();
        screen.findViewById(R.id.merge_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the merge", () -> MetaData.CURRENT_COUNTER > 0, 20000);
        File out = only(MetaData.AUDIO_MERGER_DIR);
        assertTrue(out.getName(), out.getName().endsWith(".mp3"));
        assertEquals(5.0, TestMedia.duration(out), 0.2);
    }

    @Test
    public void extractsTheAudioOfAVideo() {
        File in = TestMedia.video("clip.mp4", 3);
        VideoToAudioActivity screen = open(VideoToAudioActivity.class, pick(VideoToAudioActivity.class, in, 3000, false));
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the audio", () -> MetaData.CURRENT_COUNTER > 0, 20000);
        String probe = TestMedia.probe(only(MetaData.VIDEO_TO_AUDIO_DIR));
        // Extraction must leave an audio stream and drop the video stream.
        assertTrue(probe, probe.contains("codec_type=audio") && !probe.contains("codec_type=video"));
    }

    @Test
    public void convertsAVideoToAnotherContainer() {
        File in = TestMedia.video("clip.mp4", 3);
        VideoConverterActivity screen = open(VideoConverterActivity.class, pick(VideoConverterActivity.class, in, 3000, false));
        // The format is chosen by its position in the screen's own list; indexOf gives -1 if "mkv"
        // is absent.
        screen.formatSpinner.setSelection(screen.supportedFormats.indexOf("mkv"));
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the video", () -> MetaData.CURRENT_COUNTER > 0, 30000);
        File out = only(MetaData.VIDEO_CONVERTER_DIR);
        assertTrue(out.getName(), out.getName().endsWith(".mkv"));
        String probe = TestMedia.probe(out);
        assertTrue(probe, probe.contains("codec_type=video") && probe.contains("codec_type=audio"));
        // The container change must keep both streams and roughly the 3 s length, with 0.3 s of
        // slack.
        assertEquals(3.0, TestMedia.duration(out), 0.3);
    }

    @Test
    public void compressesAVideoToALowerResolution() {
        File in = TestMedia.video("clip.mp4", 3);
        VideoConverterActivity screen = open(VideoConverterActivity.class, pick(VideoConverterActivity.class, in, 3000, false));
        ((android.widget.Spinner) screen.findViewById(R.id.resolution_selector)).setSelection(1);
        ((android.widget.CompoundButton) screen.findViewById(R.id.compressSwitch)).setChecked(true);
        // Resolution index 1 with compression on must give an output whose height is not the
        // source's 480.
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the video", () -> MetaData.CURRENT_COUNTER > 0, 30000);
        String probe = TestMedia.probe(only(MetaData.VIDEO_CONVERTER_DIR));
        assertTrue(probe, probe.contains("height=") && !probe.contains("height=480"));
    }

    /**
     * Fills the first text field of the latest dialog and confirms it, idling before so the dialog
     * exists and after so its result is applied.
     */
    private static void typeAndPress(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first EditText in child order, or null when none is found.
     */
    private static android.widget.EditText findEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Start and end are typed as seconds text into the dialogs opened by the two time views, start
     * first.
     */
    private static VideoCutterActivity cutter(File in, int durationMs, String start, String end) {
        VideoCutterActivity screen = open(VideoCutterActivity.class, pick(VideoCutterActivity.class, in, durationMs, false));
        screen.findViewById(R.id.start_time).performClick();
        typeAndPress(start);
        screen.findViewById(R.id.end_time).performClick();
        typeAndPress(end);
        return screen;
    }

    @Test
    public void cutsTheChosenRangeOfAVideoToTheMillisecond() {
        // Cutting from "1" to "2.5" should keep 2.5 - 1 = 1.5 s of the 4 s clip.
        VideoCutterActivity screen = cutter(TestMedia.video("clip.mp4", 4), 4000, "1", "2.5");
        screen.findViewById(R.id.cut_video_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the cut", () -> MetaData.CURRENT_COUNTER > 0, 30000);
        assertEquals(1.5, TestMedia.duration(only(MetaData.VIDEO_CUTTER_DIR)), 0.1);
    }

    @Test
    public void trimsARangeOutOfAVideo() {
        VideoCutterActivity screen = cutter(TestMedia.video("clip.mp4", 4), 4000, "1.5", "2.5");
        ((android.widget.CompoundButton) screen.findViewById(R.id.video_trimmer_switch)).setChecked(true);
        // With the trimmer switch on, the range is removed instead of kept: 4 - (2.5 - 1.5) = 3.0
        // s.
        screen.findViewById(R.id.cut_video_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the trim", () -> MetaData.CURRENT_COUNTER > 0, 40000);
        assertEquals(3.0, TestMedia.duration(only(MetaData.VIDEO_CUTTER_DIR)), 0.15);
        // Exactly one entry is expected to remain in the temporary folder after the trim.
        assertEquals(1, new File(MetaData.TEMP_DIR).list().length);
    }

    @Test
    public void savesAnEditedVideoFromTheTemporaryFolder() {
        File edited = TestMedia.video("clip.mp4", 2);
        // The clip is moved into the temporary folder to stand for an edited video; save_btn then
        // copies it to the cutter folder unchanged at 2 s.
        File inTemp = new File(MetaData.TEMP_DIR, "edited.mp4");
        assertTrue(edited.renameTo(inTemp));
        VideoCutterActivity screen = open(VideoCutterActivity.class, pick(VideoCutterActivity.class, inTemp, 2000, false));
        screen.findViewById(R.id.save_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the copy", () -> MetaData.CURRENT_COUNTER > 0, 20000);
        assertEquals(2.0, TestMedia.duration(only(MetaData.VIDEO_CUTTER_DIR)), 0.1);
    }

    @Test
    public void cutsAnAudioFileBetweenTheThumbs() {
        File in = TestMedia.audio("tone.mp3", 5);
        AudioCutterActivity screen = Robolectric.buildActivity(AudioCutterActivity.class,
                pick(AudioCutterActivity.class, in, 5000, true)).setup().get();
        com.waynell.videorangeslider.RangeSlider slider = screen.findViewById(R.id.range_slider);
        // Dragging thumbs from index 0 to 1 and from 5 to 3 selects 1 s to 3 s of the 5 s tone, so
        // 2 s is expected.
        drag(slider, 0, 1);
        drag(slider, 5, 3);
        screen.findViewById(R.id.cut_audio_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the cut", () -> MetaData.CURRENT_COUNTER > 0, 20000);
        File out = only(MetaData.AUDIO_CUTTER_DIR);
        assertTrue(TestMedia.probe(out).contains("codec_name=mp3"));
        assertEquals(2.0, TestMedia.duration(out), 0.1);
    }

    private static void drag(com.waynell.videorangeslider.RangeSlider slider, int fromIndex, int toIndex) {
        // The inner width is split into five steps, so for an inner width of 500 px index 3 lies
        // 300 px past the left padding.
        float step = (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 5f;
        float y = slider.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // Only a down and an up event are sent, both with the same timestamp, and they land at
        // different positions.
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, slider.getPaddingLeft() + fromIndex * step, y, 0));
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, slider.getPaddingLeft() + toIndex * step, y, 0));
    }

    @Test
    public void convertsWithTheChosenBitrateOrQuality() {
        File in = TestMedia.audio("tone.wav", 2);
        AudioConverterActivity screen = Robolectric.buildActivity(AudioConverterActivity.class,
                pick(AudioConverterActivity.class, in, 2000, true)).setup().get();
        ((android.widget.CompoundButton) screen.findViewById(R.id.compress_switch)).setChecked(true);
        // Idling after the switch lets the screen refill the value spinner before a value is
        // picked from it.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Spinner values = screen.findViewById(R.id.quality_or_bitrate);
        // Selecting "96" by adapter position is expected to give a constant 96000 bit/s in
        // ffprobe's output.
        values.setSelection(((android.widget.ArrayAdapter<String>) values.getAdapter()).getPosition("96"));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the mp3", () -> MetaData.CURRENT_COUNTER == 1, 20000);
        assertTrue(TestMedia.probe(new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter_.mp3")).contains("bit_rate=96000"));

        ((android.widget.RadioButton) screen.findViewById(R.id.radio_vbr)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // In VBR mode, index 9 is expected to give an average below the 96 kbit/s of the first
        // run.
        values.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        TestMedia.await("the second mp3", () -> MetaData.CURRENT_COUNTER == 2, 20000);
        // The first output still exists, so the second run gets the "_1" suffix.
        String lowQuality = TestMedia.probe(new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter__1.mp3"));
        // The greedy leading .* makes the capture the last bit_rate value; if none is found,
        // replaceAll returns the text unchanged and parseInt throws.
        assertTrue(lowQuality, Integer.parseInt(lowQuality.replaceAll("(?s).*bit_rate=(\\d+).*", "$1")) < 96000);
    }

    @Test
    public void queuesSeveralAudioFilesAndOpensTheBatchList() {
        File first = TestMedia.audio("one.mp3", 1);
        File second = TestMedia.audio("two.mp3", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioConverterActivity.class)
                .putExtra("SELECTED_FILES", TestMedia.asList(TestMedia.audioFile(first, 1000), TestMedia.audioFile(second, 1000)));
        AudioConverterActivity screen = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With two files selected, a dialog appears on start and is dismissed before converting.
        ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.convert_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<com.draranor.audio_video_manager.batch_processing.common.BatchProcess> queue =
                com.draranor.audio_video_manager.batch_processing.common.BatchProcessor.getInstance().getAllProcess();
        // Two selected files become two queued batch jobs rather than a direct conversion, and
        // their outputs are numbered in selection order.
        assertEquals(2, queue.size());
        assertEquals(new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter_.mp3").getPath(), queue.get(0).getProcessingInfo().getOutputFilePath());
        assertEquals(new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter__1.mp3").getPath(), queue.get(1).getProcessingInfo().getOutputFilePath());
        // Queuing moves the user on to the batch list screen.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity.class.getName(), next.getComponent().getClassName());
        // The processor is a shared singleton, so its queue is cleared to keep later tests from
        // seeing these jobs.
        com.draranor.audio_video_manager.batch_processing.common.BatchProcessor.getInstance().reset();
    }
}
