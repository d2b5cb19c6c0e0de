package com.cyvirex.promolab;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

/**
 * Monitors user behaviour with AdView. It keeps of ad clicks and account accordingly.If there
 * are enough suspicious activities ad is removed for 24 hours for compancy click issue.
 */

public class KpAdActivityMonitor {

    private static final String TAG = "AD_ACTIVITY_MONITOR";
    /**
     * Every third quick click in a row disables the ad, and so do the sixth and ninth, because the
     * count is never reset.
     */
    private static final int MAX_SUSPICIOUS_ACTIVITY = 3;
    /**
     * Clicks closer together than this count as suspicious; for example, clicks at 0 and 4 minutes
     * match, but clicks at 0 and 5 minutes do not.
     */
    private static final int MIN_AD_CLICK_INTERVAL = 5; //in min
    private static final long MAX_HOUR_TO_REMAIN_DISABLE = 24L; //in hours
    private static final long TEST_TIME = 5L; //in min
    private static final long TEN_MIN = 10L; //in min
    private static final long MAX_TIME_TO_REMAIN_DISABLE_IN_DEBUG = TimeUnit.MINUTES
            .toMillis(TEST_TIME); //required in min
    /**
     * 24 hours is 86,400,000 ms and is measured from the click that triggered the disable.
     */
    private static final long MAX_TIME_TO_REMAIN_DISABLE = TimeUnit.HOURS
            .toMillis(MAX_HOUR_TO_REMAIN_DISABLE); //required in hour

    private static KpAdActivityMonitor adActivityMonitor;

    private KpAdActivityMonitor() {
    }

    /**
     * returns the single tone instance of {@link KpAdActivityMonitor}
     *
     * @return KpAdActivityMonitor single instance
     */
    public static KpAdActivityMonitor getInstance() {
        // This lazy init is not synchronized; two threads calling it at once could each create an
        // instance, though the class keeps its state in preferences.
        if (adActivityMonitor == null) {
            adActivityMonitor = new KpAdActivityMonitor();
        }
        return adActivityMonitor;
    }

    /**
     * This action will remove the ad for 24 hours
     *
     * @param adClickedAt
     */
    private void disableAdFor24Hours(Context context, Long adClickedAt) {
        updateAdDisableTime(context, adClickedAt);
    }

    /**
     * Returns ad disable time.It is updated for suspicious activity
     */
    private Long getAdDisableTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("AD_DISABLED_AT", 0L);
    }

    /**
     * Retruns default last ad click time
     */
    private Long getDefaultLastAdActivity() {
        // When no click has been stored yet, the default is 10 minutes ago, which is past the
        // 5-minute window, so the first click is never suspicious.
        return System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(TEN_MIN);
    }

    /**
     * Returns last ad activity time. It is used to understand whether user is doing suspicious
     * add activity or not.
     */
    private Long getLastAdActivity(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("LAST_AD_ACTIVITY", getDefaultLastAdActivity());
    }

    /**
     * Returns ad activity count, it is used to ensure that ad clicks are done in natural rate.
     */
    private int getSuspiciousActCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("SUS_ACTIVITY_COUNT", 0);
    }

    /**
     * Once entire suspicious action count finishes, it takes relevant action to omit suspicious
     * act.
     *
     * @param context
     * @param adClickedAt
     */
    private void takeAction(Context context, Long adClickedAt) {
        disableAdFor24Hours(context, adClickedAt);
    }

    /**
     * update ad disable time when suspicious ad click occurs
     *
     * @param context
     * @param adClickedAt
     */
    private void updateAdDisableTime(Context context, Long adClickedAt) {
        // commit() writes synchronously, which is acceptable here because callers run on a
        // background thread.
        PreferenceManager//
                .getDefaultSharedPreferences(context)//
                .edit()//
                .putLong("AD_DISABLED_AT", adClickedAt)//
                .commit();
    }

    /**
     * Updates last ad activity time.
     *
     * @param context
     * @param adClickedAt
     */
    private void updateLastAdActivity(Context context, Long adClickedAt) {
        PreferenceManager//
                .getDefaultSharedPreferences(context)//
                .edit()//
                .putLong("LAST_AD_ACTIVITY", adClickedAt)//
                .commit();
    }

    /**
     * Update suspicious ad activity count.
     *
     * @param context
     * @param actCount
     */
    private void updateSuspiciousActCount(Context context, int actCount) {
        PreferenceManager//
                .getDefaultSharedPreferences(context)//
                .edit()//
                .putInt("SUS_ACTIVITY_COUNT", actCount)//
                .commit();
    }

    /**
     * Returns whether ad is disabled due to suspicious ad activity: true for 24 hours from the
     * click that disabled it.
     */
    public boolean isAdDisabledForSuspiciousAct(Context context) {
        Long currentTime = System.currentTimeMillis();
        Long lastAdDisabledTime = getAdDisableTime(context);
        long elapsedTime = currentTime - lastAdDisabledTime;
        return elapsedTime < MAX_TIME_TO_REMAIN_DISABLE;
    }

    /**
     * call this on every ad view click to confirm the ad activity of app user is in moderate
     * range.
     *
     * @param context
     */
    public void validateAdClick(final Context context) {

        // Preference reads and synchronous commits run off the calling thread. Two quick clicks
        // can race, and both may read the same count.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Long newAdClickedAt = System.currentTimeMillis();
                Long lastAdClickedAt = getLastAdActivity(context);

                int count = getSuspiciousActCount(context);
                if ((newAdClickedAt - lastAdClickedAt) < TimeUnit.MINUTES
                        .toMillis(MIN_AD_CLICK_INTERVAL)) {
                    count = count + 1;
                    // The disable time is written before the incremented count is stored.
                    if (count % MAX_SUSPICIOUS_ACTIVITY == 0) {
                        takeAction(context, newAdClickedAt);
                    }
                    updateSuspiciousActCount(context, count);
                }
                // The last-activity time is updated on every click, so the interval is always
                // measured from the previous click, not from the first one in a burst.
                updateLastAdActivity(context, newAdClickedAt);
            }
        }).start();

    }
}
