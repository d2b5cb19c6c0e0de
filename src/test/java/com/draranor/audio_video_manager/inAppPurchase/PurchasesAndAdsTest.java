/*
 * Robolectric tests of what depends on being a paying user: the purchase screen, the stored
 * purchase status, banner fallback and the limit on suspicious ad clicks. `User.type` and
 * `MetaData.purchaseStatusUpdated` are static, so `setUp` resets them before each test to keep one
 * test's purchase from leaking into the next. `videoConverter` builds the video converter screen
 * for a fresh 1-second clip. The tests then act on that screen or on `BillingHandler`,
 * `KPBannerController` and `KPUtils` directly.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.activity.VideoConverterActivity;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.subscriptionModel.InAppPurchaseFragment;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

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
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PurchasesAndAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestMedia.useFreshStorage();
        User.type = User.Type.FREE;
        MetaData.purchaseStatusUpdated = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passes the extras the converter reads: path, name, a duration of 1000 ms and a one-item
     * SELECTED_FILES list. `setup` runs create, start and resume, and the idle runs work they
     * posted.
     */
    private ActivityController<VideoConverterActivity> videoConverter() {
        File in = TestMedia.video("clip.mp4", 1);
        Intent intent = new Intent(app, VideoConverterActivity.class).putExtra("path", in.getPath())
                .putExtra("name", "clip").putExtra("duration", 1000L)
                .putExtra("SELECTED_FILES", TestMedia.asList(TestMedia.videoFile(in, 1000)));
        ActivityController<VideoConverterActivity> controller = Robolectric.buildActivity(VideoConverterActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * What the billing library hands over after a verified purchase; only a test makes one.
     */
    private static Purchase paid(String sku) throws Exception {
        // The JSON sets `purchaseState` 1 and `acknowledged` true for the given sku, with an empty
        // signature.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token\",\"purchaseState\":1,\"acknowledged\":true}", "");
    }

    @Test
    public void aFreeUserIsOfferedThePurchaseScreenWhichTheStoreLeavesEmpty() {
        VideoConverterActivity screen = videoConverter().get();
        CheckBox highQuality = screen.findViewById(R.id.highQualityCheckbox);
        highQuality.setChecked(true);
        idle();
        // For a free user, checking high quality is undone and a dialog opens. Its positive
        // button, clicked next, puts the purchase fragment in `android.R.id.content`.
        assertFalse(highQuality.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Fragment purchase = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(purchase instanceof InAppPurchaseFragment);
        View page = purchase.getView();
        // Under Robolectric the store returns nothing. The page is waited on until the retry
        // button shows, with the loading panel hidden and the user still free.
        TestMedia.await("the store's answer", () -> page.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, page.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(User.Type.FREE, User.type);

        page.findViewById(R.id.retry_btn).performClick();
        // A retry must end in the same visible-retry state.
        TestMedia.await("the retry", () -> page.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE, 10000);
        page.findViewById(R.id.how_to_cancel).performClick();
        idle();
        assertEquals(screen.getString(R.string.cancel_info),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        page.findViewById(R.id.skip_btn).performClick();
        idle();
        // Skip removes the purchase fragment from the content container.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) == null);
    }

    @Test
    public void aPurchaseUnlocksTheAppIsStoredAndIsRevokedWhenTheStoreNoLongerHasIt() throws Exception {
        ActivityController<VideoConverterActivity> controller = videoConverter();
        // Granting the lifetime sku must make the user subscribed, hide the trial offer, disable
        // ads and allow a batch of 10.
        BillingHandler.getInstance(controller.get()).onPurchaseUpdated(List.of(paid(BillingUtils.lifetime_skuId)));
        assertEquals(User.Type.SUBSCRIBED, User.type);
        assertFalse(Utilities.canShowTrialOption(app));
        assertTrue(controller.get().isAdDisabled());
        assertTrue(Utilities.canAddToBatchProcess(app, 10));

        // the next resume offers to restart; the restart opens the home screen anew
        controller.pause().resume();
        // The pause and resume above raise the restart dialog; its positive button starts the home
        // screen with `FLAG_ACTIVITY_CLEAR_TASK`.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OptionSelectorActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // the stored status comes back at the next start
        User.type = User.Type.FREE;
        // `User.type` was set back to free just before this, so SUBSCRIBED here can only come from
        // the stored status read at start. The high-quality box then stays checked.
        VideoConverterActivity next = videoConverter().get();
        assertEquals(User.Type.SUBSCRIBED, User.type);
        CheckBox highQuality = next.findViewById(R.id.highQualityCheckbox);
        highQuality.setChecked(true);
        assertTrue(highQuality.isChecked());

        // An empty purchase list revokes the purchase: the user is free again, the stored
        // subscription is cleared and even a batch of 3 is refused.
        BillingHandler.getInstance(next).onPurchaseUpdated(Collections.emptyList());
        assertEquals(User.Type.FREE, User.type);
        assertFalse(Utilities.hasStoredSubscription(app));
        assertFalse(Utilities.canAddToBatchProcess(app, 3));
    }

    @Test
    public void aBannerFallsBackFromNetworkToNetworkToTheCrossPromotion() {
        VideoConverterActivity screen = videoConverter().get();
        // Both priority orders are tried. Each must end with the cross promotion's install button
        // in the holder, after both networks have fallen through.
        for (int priority : new int[]{ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST, ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST}) {
            LinearLayout holder = new LinearLayout(screen);
            new KPBannerController.Builder(screen).setAdmobBannerId("admob").setFanBannerId("fan")
                    .setAdPriorityPolicy(priority).setBannerHolder(holder).build().requestBannerAds();
            TestMedia.await("the cross promotion", () -> holder.findViewById(R.id.install_btn) != null, 10000);
        }
    }

    @Test
    public void threeQuickAdClicksAfterAnotherTurnAdsOffForADay() {
        KpAdActivityMonitor monitor = KpAdActivityMonitor.getInstance();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(monitor.isAdDisabledForSuspiciousAct(app));
        // Makes four calls. After each one, the test waits for `LAST_AD_ACTIVITY` to be stored and
        // for `SUS_ACTIVITY_COUNT` to equal the loop index. The first call records the time with a
        // count of 0, and each quick call after it adds one. Ads turn off only when the count
        // reaches 3, on the fourth call.
        for (int click = 0; click <= 3; click++) {
            KPUtils.validateClick(app);
            int quick = click;
            TestMedia.await("the click", () -> prefs.contains("LAST_AD_ACTIVITY") && prefs.getInt("SUS_ACTIVITY_COUNT", 0) == quick, 5000);
            assertEquals(quick == 3, monitor.isAdDisabledForSuspiciousAct(app));
        }
        // Moves `AD_DISABLED_AT` back 25 hours (90,000,000 ms), past a day, so ads are allowed
        // again.
        prefs.edit().putLong("AD_DISABLED_AT", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        assertFalse(monitor.isAdDisabledForSuspiciousAct(app));
    }
}
