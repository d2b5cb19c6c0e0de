/*
 * Exercises the cross-promotion library under Robolectric with a paused main looper, against a
 * local promo server and the app's own screens. Each test starts from fresh storage and cleared
 * promo settings, and a server is reached through the "promolab.api" system property, which
 * finally blocks clear once the server stops. The sync test runs the sync service by hand, then
 * checks what the server recorded and what was stored, renders the stored promos into lists and
 * taps one; a second, stub server checks that replies without success count as failures. Other
 * tests cover a run-once draw callback, the banner frequency and the promo card.
 */
package com.cyvirex.promolab;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvirex.promolab.cnc_promo.NativeCrossPromoViewMvc;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.activity.OutputsActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import promoserver.PromoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CrossPromoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestMedia.useFreshStorage();
        // An empty keep-map resets every promo setting, so flags such as SYNC_DONE or FIRST_RUN
        // left by an earlier test cannot leak into this one.
        KPCrossSettings.getInstance(app).onResetExcept(new HashMap<>());
    }

    /**
     * Builds the store link that a promo tap is expected to open: the promo's value with
     * "&referrer=utm_source%3D" and this app's package name appended (%3D is an encoded '=').
     */
    private String storeLink(String promo) {
        return promo + "&referrer=utm_source%3D" + app.getPackageName();
    }

    @Test
    public void syncRecordsTheInstallAndStoresThePromosThatTheListShowsAndOpens() throws Exception {
        File store = new File(app.getFilesDir(), "promo-server.json");
        // Seeds two publisher promos, the first with an empty image and a bare package as its
        // value, the second with a full Play URL, plus one global promo from another package and a
        // more-apps link.
        TestMedia.write(store, "{\"app_settings\":[{\"CROSS_PROMO_COUNT\":2,"
                + "\"promo_value_1\":\"com.draranor.noise_remover\",\"promo_title_1\":\"Noise Remover\",\"promo_img_1\":\"\","
                + "\"promo_value_2\":\"https://play.google.com/store/apps/details?id=com.draranor.ocr\",\"promo_title_2\":\"OCR\","
                + "\"promo_img_2\":\"ocr_icon\"}],"
                + "\"common_settings\":[{\"GLOBAL_CROSS_PROMO_COUNT\":1,\"gb_promo_value_1\":\"com.other.app\",\"MORE_APP_LINK\":\"https://example.org/more\"}]}");
        PromoServer server = new PromoServer(store);
        System.setProperty("promolab.api", server.getApiUrl());
        try {
            OptionSelectorActivity home = Robolectric.buildActivity(OptionSelectorActivity.class).setup().get();
            Intent sync;
            do {
                sync = shadowOf(app).getNextStartedService();
            } while (!sync.getComponent().getClassName().equals(KPSyncService.class.getName()));
            Robolectric.buildService(KPSyncService.class, sync).create().startCommand(0, 1);
            // The sync's outcome is awaited for up to 10000 ms instead of being read right after
            // startCommand.
            TestMedia.await("the sync", () -> KPCrossSettings.getInstance(app).getBoolValue("SYNC_DONE"), 10000);

            JSONArray installs = server.read().getJSONArray("installs");
            assertEquals(app.getPackageName(), installs.getJSONObject(0).getString("package_name"));
            assertTrue(KPCrossSettings.getInstance(app).getBoolValue("FIRST_RUN"));
            assertEquals("https://example.org/more", KPCrossSettings.getInstance(app).getStringValue("MORE_APP_LINK"));
            // CROSS_PROMO_COUNT of 2 in the store is expected to come back as a frequency of 2.
            assertEquals("the promo count sets the cross promotion frequency", 2, KPCrossUtils.getCrossPromoFreq(app));
            assertTrue("promos of other publishers are dropped", KPCrossUtils.getGlobalPromoList(app).isEmpty());
            List<KPPromoItem> promos = KPCrossUtils.getPublisherPromoList(app);
            assertEquals("a promo without an image is kept", 2, promos.size());
            assertEquals("market://details?id=com.draranor.noise_remover", promos.get(0).getItemvalue());
            // Thirty random picks must each be one of the two stored promos.
            for (int i = 0; i < 30; i++) assertTrue(promos.contains(KPCrossUtils.getRandomPublisherPromoItem(app)));

            LinearLayout holder = new LinearLayout(home);
            new KPCrossViewController(home).loadOfflineCrossList(holder, R.layout.smallpromo_itemlayout, View.INVISIBLE, promos, null, 1);
            RecyclerView list = holder.findViewById(R.id.moreappsholder);
            // The holder is not attached to a window, so the list is measured and laid out by hand
            // to make it bind its rows; 1000 by 400 px leaves room for both.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 400);
            assertEquals(2, list.getChildCount());
            assertEquals("OCR", ((TextView) list.getChildAt(1).findViewById(R.id.app_name)).getText().toString());

            LinearLayout other = new LinearLayout(home);
            new KPCrossViewController(home).loadOfflineCrossList(other, R.layout.custom_banner, View.INVISIBLE, promos.subList(0, 1), null, 1);
            RecyclerView second = other.findViewById(R.id.moreappsholder);
            second.measure(0, 0);
            second.layout(0, 0, 1000, 400);
            assertEquals("a row without a progress bar or an image is shown", 1, second.getChildCount());
            // The second row's icon should open its full Play URL with the referrer appended.
            list.getChildAt(1).findViewById(R.id.app_icon).performClick();
            assertEquals(storeLink(promos.get(1).getItemvalue()), shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            server.stop();
            System.clearProperty("promolab.api");
        }

        // Port 0 lets the system pick a free loopback port; every path gets status 200 and the
        // 2-byte body "{}", which carries no success field.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        failing.start();
        System.setProperty("promolab.api", "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/");
        List<Boolean> results = new ArrayList<>();
        try {
            KPApiManager.getInstance(app).getPublishersAppSettings(results::add, null);
            KPApiManager.getInstance(app).getCommonAppSettings(results::add, null);
        } finally {
            failing.stop(0);
            System.clearProperty("promolab.api");
        }
        // Both callbacks must have reported false by the time the calls return.
        assertEquals("a reply without success is a failure", Arrays.asList(false, false), results);
    }

    @Test
    public void anActionAfterDrawingRunsOnce() {
        OutputsActivity screen = Robolectric.buildActivity(OutputsActivity.class).setup().get();
        View view = screen.findViewById(android.R.id.content);
        int[] runs = {0};
        // Two layout passes with one run expected: the action must fire on the first pass and not
        // again.
        KPCrossUtils.runAfterBeingDrawn(view, () -> runs[0]++);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, runs[0]);
    }

    @Test
    public void everyFrequencythBannerIsTheCrossPromotionWhichOpensTheStore() {
        // With a frequency of 3, exactly one of three checks may allow the cross promotion.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CROSS_FREQ", 3).commit();
        int shown = 0;
        for (int i = 0; i < 3; i++) if (KPCrossUtils.canShowCrossPromo(app)) shown++;
        assertEquals(1, shown);

        // Frequency 1 makes the outputs screen's banner slot show the cross promotion; two seconds
        // of looper time are idled so the banner can fill in before it is read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CROSS_FREQ", 1).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OutputsActivity outputs = Robolectric.buildActivity(OutputsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView name = outputs.findViewById(R.id.ad_holder).findViewById(R.id.app_name);
        assertFalse(name.getText().toString().isEmpty());
        outputs.findViewById(R.id.ad_holder).findViewById(R.id.install_btn).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("&referrer=utm_source%3D" + app.getPackageName()));
    }

    @Test
    public void theCrossPromoCardShowsAPromoAndOpensTheStore() {
        // The screen is only created, not started, and the card uses its inflater; the card must
        // have a title and open a referrer store link on its own.
        OutputsActivity screen = Robolectric.buildActivity(OutputsActivity.class).create().get();
        View card = new NativeCrossPromoViewMvc(screen.getLayoutInflater()).getRootView();
        assertFalse(((TextView) card.findViewById(R.id.item_title)).getText().toString().isEmpty());
        card.findViewById(R.id.item_action_btn).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("&referrer=utm_source%3D" + app.getPackageName()));
    }
}
