/*
 * Collects installed application package names into one static list that every call shares and
 * returns; it is used to drop store-link pushes for apps already present.
 */
package com.draranor.audio_video_manager.pushNotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class KPPushUtils {

    private static List<String> installedPackages = new ArrayList<>();

    public static List<String> getPkgAppsList(Context context, boolean refresh) {
        try {
            if (refresh) installedPackages.clear();

            // The list is reused only if it holds more than one entry, and refresh true empties it
            // first. Exceptions are swallowed, returning whatever was collected.
            if (installedPackages.size() > 1) return installedPackages;

            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages)
                installedPackages.add(packageInfo.packageName);


        } catch (Exception e) {
        }

        return installedPackages;
    }
}
