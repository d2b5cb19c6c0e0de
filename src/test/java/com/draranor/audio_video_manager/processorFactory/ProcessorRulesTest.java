/*
 * Tests the probe and the command builders. Real media is made with the host's ffmpeg through
 * `TestMedia`, then `FileFormatExtractor` reads it the way the tools do. `VideoToAudio`,
 * `FileMerger`, `VideoCutter` and `VideoConverter` are built with a null second argument, and only
 * their generated ffmpeg argument arrays are checked. Most checks join the arrays with spaces and
 * compare strings. Where a path holds a space, the arrays are compared as lists, since joining
 * would hide argument boundaries.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the tools rest on: what the probe reads from ffmpeg, and the commands the processors
 * build from a job.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProcessorRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestMedia.useFreshStorage();
    }

    /**
     * The second `ProcessingInfo` argument is the duration the extractor keeps when ffmpeg cannot
     * read the file. The probe runs in the background, so the helper waits up to 10000 ms for an
     * info message.
     */
    private FileFormatExtractor probe(File file, long fallbackMs) {
        FileFormatExtractor extractor = new FileFormatExtractor(context, new ExecuteBinaryResponseHandler());
        extractor.process(new ProcessingInfo(file.getPath(), fallbackMs));
        TestMedia.await("the probe", () -> extractor.getInfoMsg() != null, 10000);
        return extractor;
    }

    private static String join(String[] command) {
        return String.join(" ", command);
    }

    @Test
    public void theProbeReadsDurationStreamsAndPicture() {
        File video = TestMedia.video("clip.mp4", 2.5);
        File subtitles = new File(TestMedia.dir(), "subs.srt");
        TestMedia.write(subtitles, "1\n00:00:00,000 --> 00:00:01,000\nhello\n");
        File mkv = new File(TestMedia.dir(), "tracks.mkv");
        TestMedia.run("ffmpeg", "-nostdin", "-y", "-v", "error", "-i", video.getPath(), "-i", subtitles.getPath(),
                "-map", "0:v", "-map", "0:a", "-map", "0:a", "-map", "1", "-c:v", "copy", "-c:a:0", "copy",
                "-c:a:1", "libvorbis", "-metadata:s:a:1", "language=fre", "-c:s", "srt", mkv.getPath());

        // The mkv holds one video stream, two audio streams and one subtitle stream. The first
        // audio stream is the copied aac and the second is vorbis tagged French. The expectations
        // follow from this: format "aac", two audio indices, one subtitle index, and a duration
        // within 10 ms of ffprobe's.
        FileFormatExtractor extractor = probe(mkv, 1);
        assertEquals(TestMedia.duration(mkv) * 1000, extractor.getFileDuration(), 10);
        assertTrue(extractor.hasAudio());
        assertEquals("aac", extractor.getFileFormat());
        assertArrayEquals(new String[]{"640", "480"}, extractor.getVideoResolution());
        assertEquals(2, extractor.getAudioStreamindex().size());
        assertEquals(1, extractor.getSubStreamindex().size());
        assertTrue(extractor.getVideoBitrate() > 0);

        // a file ffmpeg cannot read keeps the duration the picker gave and reports no audio
        File broken = new File(TestMedia.dir(), "broken.mp4");
        TestMedia.write(broken, "not a video");
        FileFormatExtractor failed = probe(broken, 1234);
        // For an unreadable file the fallback of 1234 ms is kept, no audio is reported and the
        // audio bitrate defaults to 128.
        assertEquals(1234, failed.getFileDuration());
        assertFalse(failed.hasAudio());
        assertEquals(128, failed.getAudioBitRate());
    }

    @Test
    public void audioCommandsFollowTheEncodingAndTheExtension() {
        VideoToAudio processor = new VideoToAudio(context, null);
        // With CBR, bitrate "64" becomes `-b:a 64k` with libmp3lame for mp3. With VBR, quality "5"
        // becomes `-q:a 5` with libvorbis for ogg.
        ProcessingInfo cbr = new ProcessingInfo("/in/a.mp4", "/out/a.mp3", "64", null, EncodingType.CBR);
        assertEquals("-y -hide_banner -i /in/a.mp4 -vn -acodec libmp3lame -b:a 64k /out/a.mp3",
                join(processor.generateProcessingCommand(cbr)));
        ProcessingInfo vbr = new ProcessingInfo("/in/a.mp4", "/out/a.ogg", null, "5", EncodingType.VBR);
        assertEquals("-y -hide_banner -i /in/a.mp4 -vn -acodec libvorbis -q:a 5 /out/a.ogg",
                join(processor.generateProcessingCommand(vbr)));
        ProcessingInfo simple = new ProcessingInfo("/in/a.mp4", "/out/my song.m4a", null, null, EncodingType.SIMPLE);
        // Compared as a list because the output path contains a space.
        assertEquals(Arrays.asList("-y", "-hide_banner", "-i", "/in/a.mp4", "-vn", "-c:a", "aac", "/out/my song.m4a"),
                Arrays.asList(processor.generateProcessingCommand(simple)));
        ProcessingInfo wav = new ProcessingInfo("/in/a.mp4", "/out/a.wav", null, null, EncodingType.SIMPLE);
        // A SIMPLE wav job names no audio codec at all.
        assertEquals("-y -hide_banner -i /in/a.mp4 -vn /out/a.wav", join(processor.generateProcessingCommand(wav)));
    }

    @Test
    public void aMergeJoinsEveryInputInOrder() throws Exception {
        FileMerger merger = new FileMerger(context, null);
        // The merge command builder is private, so it is reached by reflection. Three inputs must
        // give three `-i` flags in order and the labels `[0:a][1:a][2:a]` into `concat=n=3`, with
        // audio only.
        java.lang.reflect.Method command = FileMerger.class.getDeclaredMethod("generateAudioMergeCommand", ArrayList.class, String.class);
        command.setAccessible(true);
        String merge = join((String[]) command.invoke(merger, new ArrayList<>(Arrays.asList("/a.mp3", "/b.wav", "/c.ogg")), "/out/m.mp3"));
        assertTrue(merge, merge.contains("-i /a.mp3 -i /b.wav -i /c.ogg -filter_complex [0:a][1:a][2:a]concat=n=3:v=0:a=1[out] -map [out]"));
        assertTrue(merge, merge.endsWith("-acodec libmp3lame -ar 48000 -ac 2 -strict experimental /out/m.mp3"));
    }

    /**
     * Builds a cut job for the range start to end in ms against a 60000 ms file. Both the start
     * and end time fields take formatted strings, and the end field holds the length, end minus
     * start. A length of 10000 ms or less turns fast mode off and sets the "turbo" preset.
     */
    private String[] cutCommand(long start, long end, boolean fast) {
        ProcessingInfo info = new ProcessingInfo("/in/v.mp4", "/out/v.mp4", String.valueOf(start),
                String.valueOf(end - start), String.valueOf(end), 60000, ProcessingState.State.CUTTING_FILE,
                "", fast, "128", "128", "default");
        VideoCutter cutter = new VideoCutter(context, null);
        info.setStartTime(com.draranor.audio_video_manager.Utils.getTimeFormatStringFromMilliseconds(start));
        info.setEndTime(com.draranor.audio_video_manager.Utils.getTimeFormatStringFromMilliseconds(end - start));
        if (end - start <= 10000) {
            info.setFastMode(false);
            info.setConversionPreset("turbo");
        }
        return cutter.generateProcessingCommand(info);
    }

    @Test
    public void longFastCutsCopyTheStreamsAndShortOnesReencodeAtTheExactTime() {
        // 1500 to 21500 is 20000 ms, more than 10000, so fast mode stays on. The command seeks
        // after `-i` and copies both streams.
        String longCut = join(cutCommand(1500, 21500, true));
        assertEquals("-y -hide_banner -i /in/v.mp4 -ss 00:00:01.500 -t 00:00:20.000 -c:v copy -c:a copy /out/v.mp4", longCut);
        // 1500 to 4250 is 2750 ms, so the cut is re-encoded: `-ss` comes before `-i` and the video
        // codec is h264.
        String shortCut = join(cutCommand(1500, 4250, true));
        assertTrue(shortCut, shortCut.startsWith("-y -hide_banner -ss 00:00:01.500 -i /in/v.mp4 -t 00:00:02.750 "));
        assertTrue(shortCut, shortCut.contains("-vcodec h264"));
    }

    @Test
    public void aVideoConversionPicksTheCodecsOfTheTargetContainer() {
        File in = TestMedia.video("clip.mp4", 1);
        FileFormatExtractor extractor = probe(in, 1000);
        ProcessingInfo info = new ProcessingInfo(in.getPath(), "/out/clip.webm", "128", "128", null, "480",
                "480", EncodingType.CONVERT, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, 1000,
                extractor.getInfoMsg(), "medium", 100, 100, false, false, Codec.RECOMMENDED, Codec.RECOMMENDED, 4);
        String webm = join(new VideoConverter(context, null).generateProcessingCommand(info));
        // A webm target must get vp9 video and vorbis audio with `-strict -2`. An avi target must
        // not get vp9.
        assertTrue(webm, webm.contains("-vcodec vp9") && webm.contains("-acodec vorbis -strict -2"));

        info.setOutputFilePath("/out/clip.avi");
        String avi = join(new VideoConverter(context, null).generateProcessingCommand(info));
        assertTrue(avi, avi.endsWith("/out/clip.avi") && !avi.contains("vp9"));

        ProcessingInfo unscaled = new ProcessingInfo(in.getPath(), "/out/clip.mkv", "128", "128", null, "480",
                null, EncodingType.CONVERT, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, 1000,
                extractor.getInfoMsg(), "medium", 100, 100, false, false, Codec.RECOMMENDED, Codec.RECOMMENDED, 4);
        // The second resolution argument is null. The command must not contain the text "null", so
        // no scale is forced.
        String kept = join(new VideoConverter(context, null).generateProcessingCommand(unscaled));
        assertFalse("no scale chosen keeps the size: " + kept, kept.contains("null"));
    }
}
