package com.draranor.audio_video_manager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.utilities.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MediaToolsTest {

    @Before
    public void setUp() {
        TestMedia.useFreshStorage();
    }

    private static Intent pick(Class<? extends Activity> screen, File file, int durationMs, boolean audio) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("path", file.getPath())
                .putExtra("name", file.getName().replaceFirst("\\.[^.]*$", ""))
                .putExtra("duration", (long) durationMs)
                .putExtra("SELECTED_FILES", TestMedia.asList(audio ? TestMedia.audioFile(file, durationMs)
                        : TestMedia.videoFile(file, durationMs)));
    }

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
        File out = new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter_.mp3");
        TestMedia.await("the mp3", () -> MetaData.CURRENT_COUNTER > 0, 20000);
        String probe = TestMedia.probe(out);
        assertTrue(probe, probe.contains("codec_name=mp3"));
        assertEquals(3.0, TestMedia.duration(out), 0.2);
    }
}
