/*
 * The home screen: opens each tool's file picker, the outputs list, feedback, settings and about.
 * It loads the storage location and the counters, refreshes the remote settings and the promo
 * settings, checks for app updates, shows the emergency update screen when the remote settings
 * ask for it, and after a batch may show the purchase screen or an interstitial.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cyvirex.promolab.KPCrossUtils;
import com.draranor.audio_video_manager.FolderListWithSearch.MRFilePickerActivity;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPAdConstant;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.feedback.FeedbackActivity;
import com.draranor.audio_video_manager.forceUpdate.ForceUpdateFragment;
import com.draranor.audio_video_manager.fragment.AboutFragment;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.settings.SettingsFragment;
import com.draranor.audio_video_manager.usecase.AppUpdateUseCase;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.json.JSONObject;

/**
 * Its pages share the root container, and it serves as their listener for the language and update
 * buttons.
 */
public class OptionSelectorActivity extends BaseActivity implements View.OnClickListener,
        SettingsFragment.Listener, ForceUpdateFragment.Listener {
    /**
     * TOOL_BUTTONS and TOOLS are parallel arrays: the button at index i opens the picker for
     * TOOLS[i], so both must keep the same length and order.
     */
    private static final int[] TOOL_BUTTONS = {R.id.audio_cutter_btn, R.id.audio_converter_btn, R.id.audio_merger_btn,
            R.id.video_to_audio_btn, R.id.video_converter_btn, R.id.video_cutter_btn};
    private static final ProcessorsFactory.ProcessorType[] TOOLS = {ProcessorsFactory.ProcessorType.AUDIO_CUTTER,
            ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, ProcessorsFactory.ProcessorType.AUDIO_MERGER,
            ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
            ProcessorsFactory.ProcessorType.VIDEO_CUTTER};
    private AppUpdateUseCase appUpdateUseCase;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_selector);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The stored location is put into MetaData before Utilities.updateStorageLocation runs;
        // the counters restored here are written back in onPause.
        MetaData.APP_DIRECTORY = SharedPref.getStorageLocation(this);
        Utilities.updateStorageLocation();
        Utilities.updateCounterFromPref(this);
        MetaData.MAIN_PAGE_ENTRY_COUNTER = SharedPref.updateMPageEntryCounterFromSharedPref(this);
        for (int id : TOOL_BUTTONS) findViewById(id).setOnClickListener(this);
        for (int id : new int[]{R.id.outputs_btn, R.id.feedback_btn, R.id.settings_btn, R.id.about_btn}) {
            findViewById(id).setOnClickListener(this);
        }
        // Starts the remote config and the promo sync; the emergency check below reads only the
        // value already held in SharedPref.
        KPAdIDRetriever.getInstance().initFirebaseConfig(this);
        KPCrossUtils.startSync(this);
        appUpdateUseCase = new AppUpdateUseCase(AppUpdateManagerFactory.create(this));
        appUpdateUseCase.checkForAppUpdate(this);
        // The force update page is added over the home layout and placed on the back stack.
        if (needsEmergencyUpdate()) showPage(new ForceUpdateFragment());
        // Runs only when the launching intent carries canShowPurchaseOrAd as true; a missing extra
        // counts as false.
        if (getIntent().getBooleanExtra("canShowPurchaseOrAd", false)) showPurchaseScreenOrAd();
    }

    private boolean needsEmergencyUpdate() {
        // The stored value is JSON defaulting to an empty object; a missing key reads false
        // through optBoolean and malformed JSON lands in the catch, so a bad value never opens the
        // update page.
        try {
            return new JSONObject(SharedPref.getString(this, KPAdConstant.emergencyUpdateKey, "{}"))
                    .optBoolean("need_emergency_update");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For a free user, every n-th time (the remote purchase screen frequency) the purchase screen,
     * else an interstitial.
     */
    private void showPurchaseScreenOrAd() {
        // Subscribers return before the counter is read or written.
        if (User.type == User.Type.SUBSCRIBED) return;
        // Example: with a frequency of 3 and a stored counter of 1, count becomes 2 and an
        // interstitial shows; on the next call count reaches 3, the purchase screen opens and 0 is
        // stored.
        int count = SharedPref.getPurchaseScreenFreqCounter(this) + 1;
        if (count >= KPAdIDRetriever.getInstance().getPurchaseScreenFreq(this)) {
            count = 0;
            openPurchaseScreen(0);
        } else {
            FullScreenAd.getInstance(this).showFullScreenAd(this);
        }
        SharedPref.updatePurchaseScreenFreqCounter(this, count);
    }

    private void showPage(Fragment page) {
        // add, not replace, keeps the home views underneath; the back stack entry lets Back remove
        // the page.
        getSupportFragmentManager().beginTransaction().add(getContentViewId(), page).addToBackStack(null).commit();
    }

    @Override
    protected int getContentViewId() {
        return R.id.root;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Tool buttons are matched first by index; the chosen tool is saved as the recent one
        // before the picker opens with it as REQUESTED_FOR.
        for (int i = 0; i < TOOL_BUTTONS.length; i++) {
            if (id == TOOL_BUTTONS[i]) {
                SharedPref.updateRecentProcessorType(this, TOOLS[i]);
                startActivity(new Intent(this, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", TOOLS[i]));
                return;
            }
        }
        // Only the four listed ids reach these branches; any other view is ignored.
        if (id == R.id.outputs_btn) startActivity(new Intent(this, OutputsActivity.class));
        else if (id == R.id.feedback_btn) startActivity(new Intent(this, FeedbackActivity.class));
        else if (id == R.id.settings_btn) showPage(new SettingsFragment());
        else if (id == R.id.about_btn) showPage(new AboutFragment());
    }

    @Override
    public void onLanguageOptionSelected() {
        startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
    }

    @Override
    public void onUpdateBtnPressed(String link) {
        // A null link is ignored rather than launching a view intent with nothing to open.
        if (link != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // appUpdateUseCase is created in onCreate, so it is already set when onResume and
        // onActivityResult run.
        appUpdateUseCase.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Counters are written on every pause, so values changed on this screen are stored before
        // it leaves the foreground.
        SharedPref.updateCounter(this, MetaData.CURRENT_COUNTER);
        SharedPref.updateMPageEntryCounterToSharedPref(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        appUpdateUseCase.onActivityResult(requestCode, resultCode, data);
    }
}
