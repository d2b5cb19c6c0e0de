/*
 * Drives the batch queue end to end under Robolectric with a paused main looper. Files are queued
 * through a converter screen, and the list screen asks for BatchProcessingService. The test builds
 * that service from the recorded start intent, and real conversions run while the test polls the
 * shared BatchProcessor singleton. Each test starts from fresh storage and an emptied processor,
 * and each list screen or service it builds is recorded for tearDown. The cases cover a full run
 * to its report and notification, canceling one job or the whole batch, restoring an active batch
 * from its saved file, and a stereo retry of a failing video conversion.
 */
package com.draranor.audio_video_manager.batch_processing;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.activity.VideoConverterActivity;
import com.draranor.audio_video_manager.activity.WelcomeActivity;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In PAUSED mode, posted main-thread work runs only when a test calls idle or idleFor, so each
 * click here is followed by an idle before its effect is checked.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BatchQueueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // LocalBroadcastManager outlives a test: the screens and services that a test starts are ended with it,
    // so that its broadcasts reach its own receivers alone
    private final List<ActivityController<BatchListActivity>> lists = new ArrayList<>();
    private final List<ServiceController<BatchProcessingService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        // Fresh storage comes first so that the processor reset and the screens work in this
        // test's own directories.
        TestMedia.useFreshStorage();
        // BatchProcessor is a process-wide singleton, so jobs left by an earlier test would
        // otherwise shift getBatchSize and the indexes used with getAllProcess.
        BatchProcessor.getInstance().reset();
    }

    @After
    public void tearDown() {
        // JUnit runs this even after a failed assertion, so lists are closed and services
        // destroyed whatever the test reached.
        for (ActivityController<BatchListActivity> list : lists) list.close();
        for (ServiceController<BatchProcessingService> service : services) service.destroy();
        // A second reset drops the jobs this test queued, so the singleton is empty again between
        // tests.
        BatchProcessor.getInstance().reset();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock; delayed tasks
        // stay pending, which is why the restore test uses idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Queues the files through the audio converter's name picker ("Add to queue").
     */
    private AudioConverterActivity queue(MediaFile... files) {
        Intent intent = new Intent(app, AudioConverterActivity.class).putExtra("SELECTED_FILES", TestMedia.asList(files));
        AudioConverterActivity screen = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup().get();
        idle();
        // A dialog the screen may show on setup is dismissed, so that the next getLatestDialog
        // call returns the name picker opened by the convert button.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.convert_btn).performClick();
        // After this idle the latest dialog is the name picker, and its negative button is the one
        // that queues the files.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The screen is returned so a caller can read its batch counter and reach its batch
        // manager icon.
        return screen;
    }

    /**
     * The device starts the service that the screen asked for.
     */
    private ServiceController<BatchProcessingService> runStartedService() {
        // The idle lets a start request posted by the screen reach the shadow application, which
        // records the intent instead of running the service.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // If the next recorded start is any other service, the test fails here, before a service
        // is built from the wrong intent.
        assertEquals(BatchProcessingService.class.getName(), started.getComponent().getClassName());
        ServiceController<BatchProcessingService> service = Robolectric.buildService(BatchProcessingService.class, started);
        services.add(service);
        // No flags and start id 1; the cancel test later sends start id 2 to this same controller.
        return service.create().startCommand(0, 1);
    }

    private ActivityController<BatchListActivity> listController(Intent intent) {
        // The controller is added to lists before setup, so tearDown closes it even if setup
        // throws.
        ActivityController<BatchListActivity> controller = Robolectric.buildActivity(BatchListActivity.class, intent);
        lists.add(controller);
        return controller.setup();
    }

    private BatchListActivity openList(Intent intent) {
        BatchListActivity list = listController(intent).get();
        idle();
        return list;
    }

    private static View row(BatchListActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.batch_list_view);
        // Without a measure and layout pass the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null; the 1000 by 4000 frame leaves room for
        // the first rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        // Only rows bound by that layout can be fetched, so position must fall among the first
        // rows of the list.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void runsTheQueueFromTheBatchButtonToTheReport() {
        File one = TestMedia.audio("one.wav", 1);
        File two = TestMedia.audio("two.wav", 2);
        AudioConverterActivity screen = queue(TestMedia.audioFile(one, 1000), TestMedia.audioFile(two, 2000));
        assertEquals(2, BatchProcessor.getInstance().getBatchSize());
        // Two queued files give a batch size of 2 and the counter text "2".
        assertEquals("2", ((TextView) screen.findViewById(R.id.batch_counter_txt_view)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batch_btn_guide).getVisibility());

        screen.findViewById(R.id.batch_manager_icon).performClick();
        // The icon click only records the intent; the list screen is built from that intent so
        // this test owns its controller.
        ActivityController<BatchListActivity> controller = listController(shadowOf(screen).getNextStartedActivity());
        BatchListActivity list = controller.get();
        list.findViewById(R.id.start_process_btn).performClick();
        // Pressing start marks the batch active in shared preferences before any service has run.
        assertTrue(SharedPref.isBatchProcessActive(app));
        runStartedService();

        // the user leaves the list; the batch ends with a result notification that can be swiped
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The conversions run off the main thread, so the test waits up to 30000 ms for a
        // notification with id 222 instead of asserting at once.
        TestMedia.await("the result notification", () -> shadowOf(notifications).getNotification(222) != null, 30000);
        Notification result = shadowOf(notifications).getNotification(222);
        // The AND with FLAG_ONGOING_EVENT is zero only when that flag is cleared.
        assertEquals(0, result.flags & Notification.FLAG_ONGOING_EVENT);
        // The notification text must equal batch_result formatted with 2 and 0, the same string
        // the report view shows after resuming.
        assertEquals(list.getString(R.string.batch_result, 2, 0), result.extras.getString(Notification.EXTRA_TEXT));
        // The second queued file is 2 seconds long, and its output must last 2.0 seconds within
        // 0.1.
        assertEquals(2.0, TestMedia.duration(new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter__1.mp3")), 0.1);
        // The batch is persisted to batch_list.json, the file the restore test later reads back.
        assertTrue(new File(MetaData.APP_DIRECTORY, "batch_list.json").exists());

        // Returning to the list while the batch is finished must show the report view.
        controller.start().resume();
        idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.report_view).getVisibility());
        assertEquals(list.getString(R.string.batch_result, 2, 0), ((TextView) list.findViewById(R.id.report_txt_view)).getText().toString());
        assertEquals("the first row holds the ad", View.VISIBLE, row(list, 0).findViewById(R.id.ad_holder).getVisibility());

        // a finished job's row opens, shares and deletes its output
        row(list, 0).findViewById(R.id.open_file_btn).performClick();
        // Each click records one started activity and getNextStartedActivity consumes it, so the
        // checks follow the click order.
        assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
        row(list, 0).findViewById(R.id.share_file_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
        row(list, 0).findViewById(R.id.delete_file_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(MetaData.AUDIO_CONVERTER_DIR, "audio_converter_.mp3").exists());
        // Confirming the delete also drops the job from the queue, so two jobs become one.
        assertEquals(1, BatchProcessor.getInstance().getBatchSize());

        // closing ends the batch and leads home
        list.findViewById(R.id.close_batch_processing_btn).performClick();
        idle();
        assertFalse(SharedPref.isBatchProcessActive(app));
        // Closing starts the option selector screen, checked through the next recorded activity.
        assertEquals(OptionSelectorActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelingTheRunningJobFailsItAndKeepsTheNextOne() {
        // A 400-second source keeps the first job running long enough to be canceled
        // mid-conversion.
        File longOne = TestMedia.audio("long.mp3", 400);
        File shortOne = TestMedia.audio("short.wav", 1);
        queue(TestMedia.audioFile(longOne, 400000), TestMedia.audioFile(shortOne, 1000));
        // START_BATCH_PROCESS makes the list request the service itself, with no click on the
        // start button.
        BatchListActivity list = openList(new Intent(app, BatchListActivity.class).putExtra("START_BATCH_PROCESS", true));
        ServiceController<BatchProcessingService> service = runStartedService();
        BatchProcess running = BatchProcessor.getInstance().getAllProcess().get(0);
        // Waiting for the output file as well means the cancel happens after the conversion has
        // begun writing.
        TestMedia.await("the first job", () -> running.getStatusCode() == BatchProcess.StatusCode.RUNNING
                && new File(running.getProcessingInfo().getOutputFilePath()).exists(), 20000);
        // A second start command, id 2, arrives while the first job runs; the queued job must stay
        // IN_QUEUE.
        service.startCommand(0, 2);
        assertEquals("a second start runs no second job", BatchProcess.StatusCode.IN_QUEUE,
                BatchProcessor.getInstance().getAllProcess().get(1).getStatusCode());

        // The remove button on the running job's row cancels it instead of waiting for it to
        // finish.
        row(list, 0).findViewById(R.id.remove_card_btn).performClick();
        TestMedia.await("the report", () -> BatchProcessor.getInstance().isComplete(), 30000);
        idle();
        List<BatchProcess> jobs = BatchProcessor.getInstance().getAllProcess();
        assertEquals(BatchProcess.StatusCode.FAILED, jobs.get(0).getStatusCode());
        // The canceled job's partial output must be gone.
        assertFalse(new File(jobs.get(0).getProcessingInfo().getOutputFilePath()).exists());
        assertEquals(BatchProcess.StatusCode.SUCCESSFUL, jobs.get(1).getStatusCode());
        // The second job still runs, and its 1-second source gives a 1.0-second output.
        assertEquals(1.0, TestMedia.duration(new File(jobs.get(1).getProcessingInfo().getOutputFilePath())), 0.1);
    }

    @Test
    public void cancelingTheBatchEndsItAndReturningDoesNotStartItAgain() {
        File longOne = TestMedia.audio("long.mp3", 400);
        queue(TestMedia.audioFile(longOne, 400000), TestMedia.audioFile(TestMedia.audio("short.wav", 1), 1000));
        ActivityController<BatchListActivity> controller = listController(
                new Intent(app, BatchListActivity.class).putExtra("START_BATCH_PROCESS", true));
        runStartedService();
        BatchProcess running = BatchProcessor.getInstance().getAllProcess().get(0);
        // The cancel must land while the first job is RUNNING, not before it starts.
        TestMedia.await("the first job", () -> running.getStatusCode() == BatchProcess.StatusCode.RUNNING, 20000);

        // The cancel button opens a confirm dialog, and the batch ends only after its positive
        // button is pressed.
        controller.get().findViewById(R.id.cancel_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The poll idles on every check, so main-thread work posted during the cancel runs while
        // the test waits.
        TestMedia.await("the cancel", () -> {
            idle();
            // The queued second job is marked FAILED rather than being run.
            return BatchProcessor.getInstance().getAllProcess().get(1).getStatusCode() == BatchProcess.StatusCode.FAILED;
        }, 20000);
        // Stopping and restarting the list redelivers its original intent, which still carries
        // START_BATCH_PROCESS set to true.
        controller.pause().stop().restart().resume();
        idle();
        assertFalse("an ended batch is not started again", SharedPref.isBatchProcessActive(app));
    }

    @Test
    public void aBatchLeftActiveIsRestoredFromItsFileAtTheNextStart() {
        File one = TestMedia.audio("one.wav", 1);
        queue(TestMedia.audioFile(one, 1000));
        BatchListActivity list = openList(new Intent(app, BatchListActivity.class));
        list.findViewById(R.id.start_process_btn).performClick();
        runStartedService();
        TestMedia.await("the end", () -> BatchProcessor.getInstance().isComplete(), 20000);
        idle();

        // the process ends; the next start finds the active batch in batch_list.json
        BatchProcessor.getInstance().reset();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // idleFor advances the paused clock by two seconds, so the welcome screen's delayed
        // navigation runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BatchListActivity.class.getName(), next.getComponent().getClassName());
        BatchListActivity restored = openList(next);
        // The restored list loads its jobs off the main thread, so the batch size is polled until
        // it reaches 1.
        TestMedia.await("the restored list", () -> BatchProcessor.getInstance().getBatchSize() == 1, 10000);
        assertEquals(BatchProcess.StatusCode.SUCCESSFUL, BatchProcessor.getInstance().getAllProcess().get(0).getStatusCode());
        assertEquals(View.VISIBLE, restored.findViewById(R.id.report_view).getVisibility());
    }

    @Test
    public void aVideoConversionThatFailsOnTooManyChannelsIsRetriedOnceInStereo() {
        File six = new File(TestMedia.dir(), "six.mp4");
        // Builds a 1-second 320x240 video whose 5.1 audio track comes from the pan filter copying
        // one sine wave into all six channels.
        TestMedia.run("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-filter_complex",
                "[1:a]pan=5.1|c0=c0|c1=c0|c2=c0|c3=c0|c4=c0|c5=c0[a]", "-map", "0:v", "-map", "[a]",
                "-c:v", "libx264", "-c:a", "aac", six.getPath());
        Intent pick = new Intent(app, VideoConverterActivity.class).putExtra("path", six.getPath()).putExtra("name", "six")
                .putExtra("duration", 1000L).putExtra("SELECTED_FILES", TestMedia.asList(TestMedia.videoFile(six, 1000)));
        VideoConverterActivity screen = Robolectric.buildActivity(VideoConverterActivity.class, pick).setup().get();
        // The resolution spinner gets its adapter only after the screen has probed the file, so
        // the test waits before changing formats.
        TestMedia.await("the probe", () -> ((android.widget.Spinner) screen.findViewById(R.id.resolution_selector)).getAdapter() != null, 10000);
        android.widget.Spinner formats = screen.findViewById(R.id.format_selector);
        // The wmv position is looked up in the format adapter instead of relying on a fixed index.
        formats.setSelection(((android.widget.ArrayAdapter<String>) formats.getAdapter()).getPosition("wmv"));
        idle();
        screen.findViewById(R.id.convert_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button of the name picker queues the one video as a single job.
        assertEquals(1, BatchProcessor.getInstance().getBatchSize());

        openList(new Intent(app, BatchListActivity.class).putExtra("START_BATCH_PROCESS", true));
        runStartedService();
        TestMedia.await("the end", () -> BatchProcessor.getInstance().isComplete(), 30000);
        BatchProcess job = BatchProcessor.getInstance().getAllProcess().get(0);
        assertEquals(BatchProcess.StatusCode.SUCCESSFUL, job.getStatusCode());
        // The job must succeed with isRetrying set, showing that a second attempt produced the
        // output.
        assertTrue(job.getProcessingInfo().isRetrying());
        // ffprobe prints one channels line per stream, and the whole text serves as the message if
        // the next assertion fails.
        String probe = TestMedia.run("ffprobe", "-v", "error", "-show_entries", "stream=channels", "-of", "default=nw=1",
                job.getProcessingInfo().getOutputFilePath());
        assertTrue(probe, probe.contains("channels=2"));
    }
}
