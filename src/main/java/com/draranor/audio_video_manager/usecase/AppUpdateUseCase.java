/*
 * Drives an immediate in-app update through the Play Core AppUpdateManager, but only when a
 * version list stored in SharedPref contains 11. checkForAppUpdate acts only on its first call per
 * instance: it checks that list, asks the manager for update info, and starts the immediate flow
 * when an update is available and allowed. onResume separately restarts an immediate flow that is
 * already in progress. Both flows use the same request code, which onActivityResult compares
 * against.
 */
package com.draranor.audio_video_manager.usecase;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.annotation.Nullable;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.draranor.audio_video_manager.adController.KPAdConstant;
import com.draranor.audio_video_manager.utilities.SharedPref;

public class AppUpdateUseCase {
    private String TAG = "JORDAN_UPDATE";
    private int REQUEST_CODE_UPDATE = 999;

    private AppUpdateManager appUpdateManager;
    /**
     * True until the first checkForAppUpdate call; after that every call returns at once.
     */
    private boolean checkForUpdate;


    public AppUpdateUseCase(AppUpdateManager appUpdateManager) {
        this.appUpdateManager = appUpdateManager;
        checkForUpdate = true;
    }

    private AppUpdateManager getAppUpdateManager() {
        return appUpdateManager;
    }

    /**
     * Every run of non-digit characters becomes a single comma before splitting, so a stored value
     * like "10; 11,12" becomes "10,11,12" and yields 10, 11 and 12, and the 11 gives true. A
     * leading separator leaves an empty first piece, whose parse failure is printed and skipped. A
     * null stored value or any other failure gives false.
     */
    private boolean needForceUpdate(Activity activity) {
        try {
            String forceUpdateVersions = SharedPref.getString(activity, KPAdConstant.forceUpdateVersionsKey
                    , KPAdConstant.DEFAULT_FORCE_UPDATE_VERSIONS);

            if (forceUpdateVersions == null) {
                return false;
            }

            forceUpdateVersions = forceUpdateVersions.replaceAll("[^0-9]+", ",");
            String[] force_versions = forceUpdateVersions.split(",");

            // Force the update only when this build's version code is listed
            for (int i = 0; i < force_versions.length; i++) {
                try {
                    if (Integer.parseInt(force_versions[i].trim()) == 11) {
                        return true;
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

        } catch (Exception ignored) {

        }

        return false;

    }


    /**
     * Starts the immediate update screen from the given activity; a SendIntentException is only
     * printed.
     */
    private void startAppUpdate(AppUpdateInfo appUpdateInfo, Activity activity) {
        try {

            getAppUpdateManager().startUpdateFlowForResult(
                    // Pass the info that is returned by 'getAppUpdateInfo()'.
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    // The current activity making the update request.
                    activity,
                    // Include a request code to later monitor this update request.
                    REQUEST_CODE_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }


    public void checkForAppUpdate(Activity activity) {
        try {
            if (!checkForUpdate) return;
            // The flag is cleared before the version check, so a later call does nothing even when
            // this one found no forced update.
            checkForUpdate = false;
            if (!needForceUpdate(activity))
                return;
            // Requests information about what update paths are available for the app and
            // adds an onSuccessListener that is invoked if the AppUpdateInfo is retrieved successfully.
            getAppUpdateManager().getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability()
                        == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    startAppUpdate(appUpdateInfo, activity);
                }
            });
        } catch (Exception e) {

        }
    }


    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != REQUEST_CODE_UPDATE) {

        }
    }

    /**
     * Unlike checkForAppUpdate, this runs on every call and ignores the version list, so an
     * immediate flow left unfinished is shown again whenever the activity resumes.
     */
    public void onResume(Activity activity) {
        try {
            getAppUpdateManager()
                    .getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> {

                        if (appUpdateInfo.updateAvailability()
                                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            // If an in-app update is already running, resume the update.
                            try {
                                getAppUpdateManager().startUpdateFlowForResult(
                                        appUpdateInfo,
                                        AppUpdateType.IMMEDIATE,
                                        activity,
                                        REQUEST_CODE_UPDATE);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception ignored) {

        }
    }


}
