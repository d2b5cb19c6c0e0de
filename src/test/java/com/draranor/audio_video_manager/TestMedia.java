/*
 * Builds small media files for tests by running ffmpeg as a child process, reads them back with
 * ffprobe, points the app's folders at the test's external storage, and waits for background work.
 * make assembles a command from fixed flags, the caller's arguments and the output path, then
 * hands it to run. run returns the merged stdout and stderr, and make treats empty output as
 * success. await alternates between idling the paused main looper and sleeping in real time, so
 * ffmpeg jobs running on other threads can finish and post their callbacks. Tests call
 * useFreshStorage before building any screen.
 */
package com.draranor.audio_video_manager;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreProvider;
import com.squareup.picasso.PicassoProvider;

import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Small media made by ffmpeg, the app folders on the test's storage, and waiting for ffmpeg jobs
 * whose callbacks arrive on the main looper.
 */
public final class TestMedia {

    /**
     * Points the app folder at this test's external storage, and gives the test the media store.
     */
    public static void useFreshStorage() {
        // Each test gets its own provider instance, so media store rows do not carry over between
        // tests.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.draranor.audio_video_manager.com.squareup.picasso");
        // Tests wait for this saved-file counter to rise, so it must start at zero.
        MetaData.CURRENT_COUNTER = 0;
        MetaData.APP_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "avm").getPath();
        Utilities.updateStorageLocation();
    }

    /**
     * Input files go here, apart from the app's output folders; mkdirs runs on each call and its
     * false result for an existing folder is ignored.
     */
    public static File dir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Media");
        dir.mkdirs();
        return dir;
    }

    private static File make(String name, String... args) {
        File file = new File(dir(), name);
        // -nostdin keeps ffmpeg off the test's input, -y overwrites a file of the same name on
        // reruns, and -v error limits printing to errors.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error"));
        command.addAll(Arrays.asList(args));
        command.add(file.getPath());
        // Success needs both no printed output, which at error level means no error, and a
        // non-empty file.
        assertTrue("ffmpeg made " + name, run(command).isEmpty() && file.length() > 0);
        return file;
    }

    /**
     * A stereo 440 Hz tone of the given seconds; the container follows the name's extension.
     */
    public static File audio(String name, double seconds) {
        // seconds is a double, so audio("tone.wav", 3) puts "duration=3.0" into the sine filter;
        // -ac 2 makes the mono tone stereo.
        return make(name, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-ac", "2");
    }

    /**
     * A 640x480 test picture with a tone, H.264 and AAC in the name's container.
     */
    public static File video(String name, double seconds) {
        // Both sources get the same duration, and -shortest stops at whichever stream ends first;
        // yuv420p is the pixel format most H.264 players accept.
        return make(name, "-f", "lavfi", "-i", "testsrc=size=640x480:rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
    }

    public static ArrayList<MediaFile> asList(MediaFile... files) {
        return new ArrayList<>(Arrays.asList(files));
    }

    public static AudioFile audioFile(File file, int durationMs) {
        // The size argument is the byte length written as decimal text.
        return new AudioFile(file.getPath(), file.getName(), String.valueOf(file.length()), Uri.fromFile(file), durationMs);
    }

    public static VideoFile videoFile(File file, int durationMs) {
        return new VideoFile(file.getPath(), file.getName(), String.valueOf(file.length()), Uri.fromFile(file), durationMs);
    }

    /**
     * ffprobe's "key=value" lines on the format's duration and each stream's type and codec.
     */
    public static String probe(File file) {
        // default=nw=1 drops the section wrappers, so each line is a bare key=value; width and
        // height appear only for video streams.
        return run(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,codec_name,width,height,bit_rate", "-of", "default=nw=1", file.getPath()));
    }

    public static double duration(File file) {
        for (String line : probe(file).split("\n")) {
            // substring(9) skips the nine characters of "duration=", so "duration=3.000000" parses
            // to 3.0.
            if (line.startsWith("duration=")) return Double.parseDouble(line.substring(9));
        }
        // -1 marks a file with no duration line, for example one that ffprobe could not open.
        return -1;
    }

    public static String run(String... command) {
        return run(Arrays.asList(command));
    }

    private static String run(List<String> command) {
        try {
            // Merging stderr into stdout lets one read collect both and keeps the child from
            // blocking on an unread error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading to end of stream before waitFor means the whole output is collected; the
            // exit code is not consulted.
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return out.trim();
        } catch (Exception e) {
            // IO and interrupt failures become AssertionError, so callers fail the test without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    public static void write(File file, String text) {
        try {
            java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean noFfmpegRunning() {
        // Only direct children of the test JVM are checked; a command path ending in "ffprobe"
        // does not match, and a child with no known command counts as "".
        return ProcessHandle.current().children().noneMatch(p -> p.info().command().orElse("").endsWith("ffmpeg"));
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds;
     * fails after the timeout.
     */
    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // idleFor moves the paused looper's clock 20 ms and runs the messages due; the
            // condition is checked after each idle, and the timeout only after the condition, so a
            // late success still passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
