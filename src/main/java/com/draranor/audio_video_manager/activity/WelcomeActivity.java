/*
 * Serves as the entry screen. When launched with a "dl" extra, it turns that value into a link,
 * opens it and finishes at once. Otherwise it waits SPLASH_TIME_OUT milliseconds, opens the batch
 * list if a batch is active or the option selector if not, and finishes; on this path it also
 * updates the session counter.
 */
package com.draranor.audio_video_manager.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.pushNotification.KPCrossUtils;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;

public class WelcomeActivity extends AppCompatActivity {

    Handler splashHandler;
    private String download_link = "";
    private Intent resultIntent;
    /**
     * Delay in milliseconds before leaving the splash.
     */
    private int SPLASH_TIME_OUT = 1000;

    private void fcmStartAction(String link) {
        if (link.contains("market:")) {
            // Takes everything after "?id=" as the package id.
            String link_sub = link.substring(link.indexOf("?id=") + 4, link.length());
            if (link_sub.contains("&")) {
                String link_sub2 = link.substring(link.indexOf("&"), link.length());
                link_sub = link_sub.replace(link_sub2, "");
            }
            // A market link is opened only when it names this app or a package not found in the
            // list KPCrossUtils.getPkgAppsList returns; otherwise nothing starts.
            if ( link_sub.equalsIgnoreCase( getApplicationContext().getPackageName() ) ||
                    !KPCrossUtils.getPkgAppsList( getApplicationContext(), true ).contains( link_sub ) ) {
                Uri uri = Uri.parse( link );
                resultIntent = new Intent( Intent.ACTION_VIEW, uri );
                resultIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
                startActivity(resultIntent);
            }
        } else {
            // Links that are not market links are always opened.
            Uri uri = Uri.parse(link);
            resultIntent = new Intent(Intent.ACTION_VIEW, uri);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(resultIntent);
        }
    }

    private void goToTheNextPage() {

        Intent intent;
        if (SharedPref.isBatchProcessActive(this)) {
            intent = new Intent(this, BatchListActivity.class);
        } else {
            intent = new Intent(this, OptionSelectorActivity.class);
        }
        startActivity(intent);
    }

    private void updateSessionCount(){
        try{
            // Passes -1 to updateSessionCount, then copies the session count mode into the static
            // MetaData limit. Any exception is swallowed so the splash still proceeds.
            SharedPref.updateSessionCount(WelcomeActivity.this, -1);
            MetaData.MAX_SESSION_FOR_PURCHASE_SCREEN = SharedPref.getSessionCountMode(this);
        }catch (Exception e){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_welcome );
        // On the push path the activity finishes right away and the session count is not updated.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("dl")) {
            onLoadFCM();
            finish();
        } else {
            splashHandler = new Handler();
            splashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    goToTheNextPage();

                    // Finishing after the next screen starts means Back does not return to the
                    // splash.
                    finish();
                }
            }, SPLASH_TIME_OUT);
            updateSessionCount();
        }
    }

    public void onLoadFCM() {
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("dl")) {
                download_link = bundle.getString("dl");
                String dl = download_link.toLowerCase();
                String link = download_link;
                if (!dl.contains("market:") && !dl.contains("http:") && !dl.contains("https:")) {
                    link = "market://details?id=" + download_link;
                }

                try {
                    fcmStartAction( link );
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link; the splash just closes.
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // A splash left before its delay opens no screen.
        if (splashHandler != null)
            splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
