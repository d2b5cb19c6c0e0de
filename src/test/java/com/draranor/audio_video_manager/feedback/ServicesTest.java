/*
 * Exercises the app's service-facing code under Robolectric with a paused looper. It covers
 * remote-settings defaults, the feedback screen and its database write, a bug report from a failed
 * conversion and the errored file's upload, and push notifications with their buttons and links.
 * Database writes are checked by reading FirebaseDatabase.getInstance().read() as a JSONObject
 * tree and walking it with node and onlyChild. Each test starts on fresh storage with the secure
 * ANDROID_ID setting fixed.
 */
package com.draranor.audio_video_manager.feedback;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.WelcomeActivity;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.bugHandling.FileUploaderService;
import com.draranor.audio_video_manager.pushNotification.ButtonReceiver;
import com.draranor.audio_video_manager.pushNotification.KPFirebaseMessagingService;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote settings, feedback, bug reports with their upload, push messages.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Fresh storage is set up before the device id is written, so each test starts from the
        // same state.
        TestMedia.useFreshStorage();
        // the device's id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject node(JSONObject root, String path) throws Exception {
        JSONObject node = root;
        // Splits the path on "/" and descends one object per segment, so "a/b" returns root.a.b; a
        // missing segment throws JSONException, which the upload poll catches to keep waiting.
        for (String part : path.split("/")) node = node.getJSONObject(part);
        return node;
    }

    private static JSONObject onlyChild(JSONObject node) throws Exception {
        // Fails unless the node has exactly one child, then returns that child, for entries stored
        // under a key the test cannot know in advance.
        assertEquals(1, node.length());
        return node.getJSONObject(node.keys().next());
    }

    @Test
    public void withoutAFirebaseProjectTheRemoteSettingsKeepTheirDefaults() {
        ActivityController<WelcomeActivity> host = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The remote settings are fetched against a live activity from a built welcome screen.
        KPAdIDRetriever.getInstance().initFirebaseConfig(host.get());
        TestMedia.await("the settings thread", () -> true, 200);
        // The expected defaults are a batch limit of 2 and a free-merge limit of 5.
        assertEquals(2, KPAdIDRetriever.getInstance().getMaxAllowedBatchProcess(app));
        assertEquals(5, KPAdIDRetriever.getInstance().getMaxAllowedFreeMerge(app));
        // Errored-file upload is expected to be off by default.
        assertFalse(KPAdIDRetriever.getInstance().canUploadErroredFile(app));
    }

    @Test
    public void feedbackAsksForTheAccountOnceAndThanksAfterTheWrite() throws Exception {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity screen = controller.get();
        // Setup alone launches the account picker, so one started activity must already be
        // recorded.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertNotNull(picker);
        controller.pause().stop().restart().start().resume();
        // A full stop and restart must not launch the picker a second time.
        assertNull(shadowOf(screen).getNextStartedActivity());

        EditText message = screen.findViewById(R.id.et_message);
        // The nine-character text is rejected with the minimum-length toast.
        message.setText("too short");
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals(screen.getString(R.string.feedback_min_len_msg), ShadowToast.getTextOfLatestToast());

        message.setText("The cutter works well on my phone.");
        // The counter is formatted with the message length and the limit; "The cutter works well
        // on my phone." has 34 characters, shown against 1000.
        assertEquals(screen.getString(R.string.feedback_text_counter, 34, 1000),
                ((android.widget.TextView) screen.findViewById(R.id.char_counter)).getText().toString());
        screen.findViewById(R.id.btn_send).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm's work is posted to the main looper, so the screen is not finishing until
        // the next idle runs it.
        assertFalse(screen.isFinishing());
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.feedback_thanks_msg), ShadowToast.getTextOfLatestToast());
        // The write lands under the device's node with one generated key, which onlyChild checks
        // and unwraps.
        JSONObject written = onlyChild(node(FirebaseDatabase.getInstance().read(),
                "android/video_converter_v2a/feedback/" + Utilities.getDeviceId(app)));
        assertEquals("The cutter works well on my phone.", written.getString("m"));
        // The "e" field is stored as JSON null.
        assertTrue(written.isNull("e"));
    }

    @Test
    public void aBugReportIsWrittenAndItsFileUploadedBesideIt() throws Exception {
        // The upload_errored_file preference is set to true before the failure happens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("upload_errored_file", true).commit();
        File broken = new File(TestMedia.dir(), "broken.wav");
        // A text file named as a wav gives the conversion input it cannot decode.
        TestMedia.write(broken, "not audio");
        Intent intent = new Intent(app, AudioConverterActivity.class).putExtra("path", broken.getPath())
                .putExtra("name", "broken").putExtra("duration", 1000L).putExtra("file_uri", Uri.fromFile(broken).toString())
                .putExtra("SELECTED_FILES", TestMedia.asList(TestMedia.audioFile(broken, 1000)));
        AudioConverterActivity screen = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup().get();
        screen.findViewById(R.id.convert_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The conversion progress is shown in a dialog fragment found by its PROGRESS_DIALOG tag.
        androidx.fragment.app.DialogFragment progress = (androidx.fragment.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG");
        // The bug report button becomes visible only once the conversion has failed, so the test
        // polls for it.
        TestMedia.await("the failure", () -> progress.getDialog().findViewById(R.id.bugReportBtn).getVisibility() == android.view.View.VISIBLE, 20000);
        progress.getDialog().findViewById(R.id.bugReportBtn).performClick();
        idle();
        // The report dialog's positive button sends the bug report.
        ShadowDialog.getLatestDialog().findViewById(R.id.posBtn).performClick();
        // The next dialog shown with a donotShowCheckBox is taken as the offer to upload the file.
        TestMedia.await("the upload offer", () -> ShadowDialog.getLatestDialog().findViewById(R.id.donotShowCheckBox) != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        // The report sits under the date, then a device key, then a generated key; the first of
        // each is taken.
        JSONObject devices = node(FirebaseDatabase.getInstance().read(), "android/bug_report/AudioVideoManager/v11/" + Utilities.getFormattedDate());
        String device = devices.keys().next();
        String key = devices.getJSONObject(device).keys().next();
        JSONObject report = devices.getJSONObject(device).getJSONObject(key);
        // The stored command must name the broken file as its input, and the stored message must
        // carry the decoder's error text.
        assertTrue(report.getString("eC"), report.getString("eC").contains("-i " + broken.getPath()));
        assertTrue(report.getString("eM"), report.getString("eM").contains("Invalid data"));

        // Accepting the upload offer grants the reward and records a start of FileUploaderService.
        ShadowDialog.getLatestDialog().findViewById(R.id.posBtn).performClick();
        idle();
        assertTrue(Utilities.hasReward(app));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(FileUploaderService.class.getName(), upload.getComponent().getClassName());
        // The recorded start intent is run by hand, since the shadow application does not start
        // services by itself.
        Robolectric.buildService(FileUploaderService.class, upload).create().startCommand(0, 1);
        String reportPath = "android/bug_report/AudioVideoManager/v11/" + Utilities.getFormattedDate() + "/" + device + "/" + key;
        TestMedia.await("the link", () -> {
            try {
                // node throws until the report has an eF field, and the catch turns that into
                // false so the poll keeps waiting.
                return node(FirebaseDatabase.getInstance().read(), reportPath).has("eF");
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        // eF holds a URI whose path points to the uploaded copy, whose bytes must match the broken
        // file.
        File copy = new File(Uri.parse(node(FirebaseDatabase.getInstance().read(), reportPath).getString("eF")).getPath());
        assertEquals("not audio", new String(Files.readAllBytes(copy.toPath())));
    }

    private static RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are read as key, value pairs, so push("nid", "7") adds nid=7; an odd count
        // throws ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        return builder.build();
    }

    @Test
    public void pushMessagesShowTheirLayoutsAndOpenTheirLinks() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // onMessageReceived is called directly on the built service instead of through a real
        // delivery.
        KPFirebaseMessagingService service = Robolectric.buildService(KPFirebaseMessagingService.class).create().get();

        // a three-line message with its Close / Share / Open actions
        service.onMessageReceived(push("nid", "7", "mt", "3", "ttl", "New version", "msg", "Faster cutting",
                "bmsg", "Cut and trim in a moment", "tsh", "true", "shul", "https://share.example/app", "sac", "true",
                "dl", "https://news.example/post"));
        TestMedia.await("the notification", () -> shadowOf(notifications).getNotification(7) != null, 5000);
        Notification threeLine = shadowOf(notifications).getNotification(7);
        // The three-line message must carry exactly three actions.
        assertEquals(3, threeLine.actions.length);
        // The content intent must open the message's dl link.
        Intent open = shadowOf(threeLine.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("https://news.example/post"), open.getData());
        service.onMessageReceived(push("nid", "9", "mt", "3", "ttl", "Other", "msg", "Other news", "bmsg", "More", "sac", "true"));
        TestMedia.await("the newer notification", () -> shadowOf(notifications).getNotification(9) != null, 5000);
        // The second message's first action must use a different PendingIntent from the first
        // message's.
        assertNotEquals("each notification's buttons are its own", threeLine.actions[0].actionIntent,
                shadowOf(notifications).getNotification(9).actions[0].actionIntent);

        Intent share = shadowOf(threeLine.actions[1].actionIntent).getSavedIntent();
        // The receiver is given the saved share intent directly, and it starts a chooser wrapping
        // a send intent whose EXTRA_TEXT is the shul value.
        new ButtonReceiver().onReceive(app, share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("https://share.example/app", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        new ButtonReceiver().onReceive(app, shadowOf(threeLine.actions[0].actionIntent).getSavedIntent());
        // The close action cancels notification 7.
        assertNull(shadowOf(notifications).getNotification(7));

        // the next message carries none of the last one's share settings; its picture comes over HTTP
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The relative path is resolved from the working directory, so the test must run from the
        // module root.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ocr_promo_banner.png").toPath());
        server.createContext("/big.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            service.onMessageReceived(push("nid", "8", "ttl", "Picture", "msg", "Look",
                    "bul", "http://127.0.0.1:" + server.getAddress().getPort() + "/big.png"));
            TestMedia.await("the picture notification", () -> shadowOf(notifications).getNotification(8) != null, 10000);
        } finally {
            // Stopping in finally frees the port even when the wait times out.
            server.stop(0);
        }
        Notification picture = shadowOf(notifications).getNotification(8);
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        // The message sets neither tsh nor sac, so it must not end up with the three actions of
        // the first message.
        assertTrue(picture.actions == null || picture.actions.length < 3);

        // a tray message's link reaches the launcher screen, which opens it and leaves
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra("dl", "https://news.example/post")).setup().get();
        // A dl extra makes the welcome screen open the link at once and finish.
        assertEquals(Uri.parse("https://news.example/post"), shadowOf(welcome).getNextStartedActivity().getData());
        assertTrue(welcome.isFinishing());

        // a store link that no installed app opens closes the splash; a splash left early opens nothing
        shadowOf(app).checkActivities(true);
        assertTrue(Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra("dl", "com.other.app")).setup().get().isFinishing());
        // Switching the check off again lets the last case run without any activity resolving.
        shadowOf(app).checkActivities(false);
        Robolectric.buildActivity(WelcomeActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A splash destroyed before its two-second delay passes starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
