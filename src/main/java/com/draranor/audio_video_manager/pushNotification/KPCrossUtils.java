/*
 * Keeps a static list of installed package names from PackageManager that is shared by all
 * callers. Later calls reuse the list, and refresh rebuilds it.
 */
package com.draranor.audio_video_manager.pushNotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class KPCrossUtils {
    /**
     * The same list instance is returned to every caller.
     */
    private static List<String> installedPackages = new ArrayList<>();
    public static List<String> getPkgAppsList(Context context, boolean refresh)
    {
        try
        {

            if (refresh)
            {
                installedPackages.clear();
            }

            // The cache is reused only when it holds more than one entry, so an empty or one-entry
            // list is reloaded and appended to.
            if (installedPackages.size() > 1)
            {
                return installedPackages;
            }

            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages)
            {
                installedPackages.add(packageInfo.packageName);
            }
        }
        catch (Exception e)
        {

        }
        // Any exception is swallowed, and whatever was collected before it is returned.
        return installedPackages;

    }
}
