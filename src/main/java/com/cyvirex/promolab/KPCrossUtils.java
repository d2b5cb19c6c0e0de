/*
 * Builds and serves cross-promotion app lists, decides how often a promotion may be shown, and
 * opens store pages for a chosen item, alongside small device, text, unit-conversion and view
 * helpers. Promo items come from numbered remote-settings keys (a global set and a publisher set)
 * or from the bundled ItemList products, and are cached in static lists that the getters fill
 * lazily on first use when empty. The combined list is shared by getPubGPromoAllList and
 * getLocalPromoList and is re-sorted by getPriority on each of those calls. canShowCrossPromo
 * counts requests in a static counter that is loaded from, and written back to, default shared
 * preferences on every call. Device strings are cached after first computation with every run of
 * non-alphanumeric characters turned into one underscore.
 */
package com.cyvirex.promolab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains some useful functions
 */
public class KPCrossUtils {

    private static String TAG = KPCrossUtils.class.getSimpleName();

    /**
     * Lazily filled caches for the device strings; a null or empty value means "not computed yet",
     * so each getter works out its value at most once per process unless the result is empty.
     */
    private static String umodel, udeviceversion, ubrand, umtimezone,
            ucarriername;
    /**
     * Publisher promo items rebuilt by onLoadPublisherPromoList; getPublisherPromoList reloads
     * only while it is empty, so an empty result is rebuilt from settings on every call.
     */
    private static List<KPPromoItem> mOrgPublisherPromoList = new ArrayList<>();
    /**
     * Global promo items rebuilt by onLoadGlobalPromoList; getters hand out this same list object,
     * so a caller that mutates the returned list changes the cache.
     */
    private static List<KPPromoItem> mOrgGlobalPromoList = new ArrayList<>();
    /**
     * Combined list shared by getPubGPromoAllList and onLoadLocalPromoList. Both fill it only when
     * empty, so whichever runs first decides its contents (settings-based items or bundled
     * products); both then reorder it in place by priority.
     */
    private static List<KPPromoItem> mPubGPromoAllList = new ArrayList<>();
    /**
     * Case-sensitive: a "<" followed by a lowercase letter and then a ">" anywhere later, across
     * newlines, so "<b>" matches but "<B>" or "1 < 2 > 0" do not.
     */
    static Pattern htmlTagPattern = Pattern.compile("<[a-z][\\s\\S]*>");

    /**
     * One shared generator for getRandomSessionString.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Cache of installed package names used to skip promoting apps that are already installed.
     */
    private static List<String> installedPackages = new ArrayList<>();


    /**
     * Check whether the bit mask contains any bit of the flag
     *
     * @param permissions the bit mask
     * @param flag        the flag to look for
     * @return true if at least one bit of the flag is set in the mask
     */
    public static boolean bitMaskContainsFlag(int permissions, int flag) {
        // Example: permissions 0b0110 and flag 0b0011 share bit 0b0010, so the result is true; a
        // flag of 0 always gives false.
        return (permissions & flag) != 0;
    }

    /**
     * True when at least one activity can handle the intent, as reported by the application
     * context's package manager.
     */
    private boolean canResolveIntent(Context context, Intent intent) {
        List resolveInfo =
                context.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfo == null || resolveInfo.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * -1 marks "not yet loaded"; canShowCrossPromo then loads the persisted value from preferences
     * before counting.
     */
    private static int BannerRequestCount = -1;

    /**
     * use to show the promo view or not
     *
     * @param context
     * @return true or false
     */
    public static boolean canShowCrossPromo(Context context) {
        getCrossPromoFreq(context);
        boolean CanShowCrossPromo = false;

        // On first use the stored count is read; with no stored value it starts at
        // ItemList.CROSS_PROMO_FREQ, so when the frequency equals that default the first request
        // already reaches the threshold after the increment.
        if (BannerRequestCount == -1) {
            resetBannerCounter(context);
        }

        BannerRequestCount++;

        // Every getCrossPromoFreq-th request shows the cross promotion and restarts the count.
        if (BannerRequestCount >= getCrossPromoFreq(context)) {
            // Example with frequency 3: after a reset the requests count 1, 2, 3 and only the
            // third shows. The counter resets here even when the local list is empty, in which
            // case nothing is shown for that cycle.
            BannerRequestCount = 0;
            // Writing the count on both branches keeps the cycle position across process restarts;
            // commit writes synchronously.
            updateBannerRequestCount(context);
            // May build the combined list on first call via onLoadLocalPromoList.
            CanShowCrossPromo = getLocalPromoList(context).size() > 0;
        } else {
            updateBannerRequestCount(context);
        }

        return CanShowCrossPromo;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed here,
     * so the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 15 dp gives 22.5 + 0.5 = 23.0, so 23.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Uses the system display density and truncates instead of rounding: 15 dp at density 1.5
     * gives 22.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }


    /**
     * Tried in order on the URL with scheme and host removed. The last pattern matches any leading
     * run of letters, digits and hyphens, possibly empty, so it finds a match whenever the earlier
     * ones fail.
     */
    static final String[] videoIdPatterns = new String[]{"\\?vi?=([^&]*)", "watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)", "^([A-Za-z0-9\\-]*)"};

    static final String[] playlistIdPatterns = new String[]{"playlist\\?.*list=([^&]*)"};

    public static String extractVideoIdFromUrl(String url) {
        String youTubeUrlWithoutProtocolAndDomain = youTubeLinkWithoutProtocolAndDomain(url);

        for (String pattern : videoIdPatterns) {
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(youTubeUrlWithoutProtocolAndDomain);

            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    /**
     * Returns the list parameter of a playlist link, e.g. "youtube.com/playlist?list=PL1&x=2"
     * gives "PL1"; null when no playlist pattern matches.
     */
    public static String extractVideoListIdFromUrl(String url) {
        String youTubeUrlWithoutProtocolAndDomain = youTubeLinkWithoutProtocolAndDomain(url);

        for (String pattern : playlistIdPatterns) {
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(youTubeUrlWithoutProtocolAndDomain);

            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    public static String getAppName(Context context) {
        return context.getResources().getString(R.string.app_name);
    }

    /**
     * A stored MORE_APP_LINK wins; otherwise the link is the store-link prefix resource plus the
     * store name (STORE_NAME setting, or defValue). URLEncoder turns spaces into "+", while the
     * fallback after an encoding exception replaces spaces with "%20" instead.
     */
    public static String getAppStoreCompanyLink(Activity activity, String defValue) {
        try {
            return KPCrossSettings.getInstance(activity).getStringValue(KPCrossConstants.MORE_APP_LINK, activity.getResources().getString(R.string.appstore_link_prefix) + URLEncoder.encode(KPCrossSettings.getInstance(activity).getStringValue(KPCrossConstants.STORE_NAME, defValue), "UTF-8"));
        } catch (Exception e) {
            return KPCrossSettings.getInstance(activity).getStringValue(KPCrossConstants.MORE_APP_LINK, activity.getResources().getString(R.string.appstore_link_prefix) + KPCrossSettings.getInstance(activity).getStringValue(KPCrossConstants.STORE_NAME, defValue).replace(" ", "%20"));
        }
    }

    public static int getBannerRequestCount(Context context) {
        // Missing value falls back to ItemList.CROSS_PROMO_FREQ, which canShowCrossPromo relies on
        // for its first cycle.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("BANNER_REQUEST_COUNT", ItemList.CROSS_PROMO_FREQ);
    }

    public static String getBrand() {
        if (ubrand != null && ubrand.length() > 0) {
            return ubrand;
        } else {
            ubrand = KPCrossConstants.NO_BRAND;
            ubrand = Build.BRAND;
            // Example: "Some Brand" becomes "Some_Brand"; a run such as " - " collapses into one
            // underscore.
            ubrand = ubrand.replaceAll("[^a-zA-Z0-9]+", "_");
            return ubrand;
        }
    }

    /**
     * get the carrier name of current device
     *
     * @param context
     * @return
     */
    public static String getCarrierName(Context context) {
        // Cached like the other device strings; NO_CARRIER remains when the telephony service is
        // unavailable, the operator name is empty, or the lookup throws.
        if (ucarriername != null && ucarriername.length() > 0) {
            return ucarriername;
        } else {
            ucarriername = KPCrossConstants.NO_CARRIER;
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    ucarriername = telephonyManager.getNetworkOperatorName();
                    if (ucarriername == null || ucarriername.length() <= 0) {
                        ucarriername = KPCrossConstants.NO_CARRIER;
                    } else {
                        // Example: an operator name "My Net 4G" becomes "My_Net_4G".
                        ucarriername = ucarriername.replaceAll("[^a-zA-Z0-9]+",
                                "_");
                    }
                }
            } catch (Exception e) {

            }

            return ucarriername;
        }
    }

    /**
     * get the frequency of cross promo
     *
     * @param context
     * @return the frequency
     */
    public static int getCrossPromoFreq(Context context) {
        // Frequency written by updateCrossPromoFreq; defaults to ItemList.CROSS_PROMO_FREQ when
        // never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("CROSS_FREQ", ItemList.CROSS_PROMO_FREQ);
    }

    // getting screen height
    public static int getDeviceScreenHeight(Context context) {
        // Reads the default display's metrics, which the window manager reports for the app's
        // usable area.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }


    // getting screen width
    public static int getDeviceScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static String getDeviceVersion() {
        if (udeviceversion != null && udeviceversion.length() > 0) {
            return udeviceversion;
        } else {
            udeviceversion = "0.0";
            udeviceversion = Build.VERSION.RELEASE;
            // Dots are kept here, unlike the other device strings: "8.1.0" is unchanged, "7.1
            // beta" becomes "7.1_beta".
            udeviceversion = udeviceversion.replaceAll("[^.a-zA-Z0-9]+", "_");
            return udeviceversion;
        }
    }

    public static Drawable getDrawable(Context context, int drawable) {
        // From API 21 the drawable is resolved against the context theme so themed attributes
        // apply.
        if (Build.VERSION.SDK_INT >= 21) {
            return context.getResources().getDrawable(drawable, context.getTheme());
        }
        else {
            return context.getResources().getDrawable(drawable);
        }
    }

    /**
     * Maps a promo image name to a bundled icon; any other name gets the app icon, so the internet
     * dialog can show an icon without network access.
     */
    public static int getDrawableFor(String imgLink) {
        switch (imgLink){
            case "ocr_icon":
                return R.drawable.ocr_icon;
            case "video_noise_reducer_icon":
                return R.drawable.video_noise_reducer_icon;
            case "background_blur_icon":
                return R.drawable.background_blur_icon;
            case "translator_icon":
                return R.drawable.translator_icon;
            case "thai_ocr_icon":
                return R.drawable.thai_ocr_icon;
            case "indian_ocr_icon":
                return R.drawable.indian_ocr_icon;
            case "video_compressor_icon":
                return R.drawable.video_compressor_icon;
        }

        return R.drawable.app_icon;
    }

    public static List<KPPromoItem> getGlobalPromoList(Context context) {
        if (mOrgGlobalPromoList.size() <= 0) {
            onLoadGlobalPromoList(context);
        }
        return mOrgGlobalPromoList;
    }

    /**
     * If the cached list is non-empty and fits, the shared cache is returned unshuffled. If it is
     * larger than a positive size, the first size items are copied and the copy shuffled (5 items,
     * size 3 gives a shuffled copy of items 0 to 2). Otherwise, for an empty list or a size of 0
     * or less, the shared cache itself is shuffled in place and returned.
     */
    public static List<KPPromoItem> getGlobalPromoList(Context context, int size) {
        List<KPPromoItem> promoItemList = getGlobalPromoList(context);
        if (promoItemList.size() > 0 && promoItemList.size() <= size) {
            return promoItemList;
        }
        if (size > 0 && promoItemList.size() > size) {
            promoItemList = new ArrayList<>(getGlobalPromoList(context).subList(0, size));
        }
        Collections.shuffle(promoItemList);

        return promoItemList;
    }

    /**
     * get the list of local promo
     *
     * @param context
     * @return the list of promo
     */
    public static List<KPPromoItem> getLocalPromoList(Context context) {
        // Returns the combined cache when already built, without re-sorting; otherwise builds it
        // from bundled products.
        List<KPPromoItem> promoItemList;
        if (mPubGPromoAllList.size() <= 0) {
            promoItemList = onLoadLocalPromoList(context);
        } else {
            promoItemList = mPubGPromoAllList;
        }
        return promoItemList;
    }

    public static void getMd5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] hashBytes = digest.digest();
            int len = hashBytes.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : hashBytes) {
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
        } catch (Exception e) {
        }

    }

    public static String getModel() {
        if (umodel != null && umodel.length() > 0) {
            return umodel;
        } else {
            umodel = KPCrossConstants.NO_MODEL;
            umodel = Build.MODEL;
            // Example: "Pixel 7 Pro" becomes "Pixel_7_Pro".
            umodel = umodel.replaceAll("[^a-zA-Z0-9]+", "_");
            return umodel;
        }
    }

    /**
     * get a list of all apps installed
     *
     * @param context
     * @param flag    true if need to refresh the list of apps
     * @return the list of apps
     */
    public static List<String> getPkgAppsList(Context context, boolean flag) {
        // With flag true the cache is cleared and rebuilt; otherwise it is reused once it holds
        // more than one name. Exceptions are swallowed, so the list returned may be partial or
        // empty.
        try {
            if (flag) {
                installedPackages.clear();
            }
            if (installedPackages.size() > 1) {
                return installedPackages;
            } else {
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo packageInfo : packages) {
                    installedPackages.add(packageInfo.packageName);
                }
            }
        } catch (Exception e) {
        }
        return installedPackages;
    }

    /**
     * get priority value of promo app
     * @param packageId promo app package id
     * @return priority value of given apps
     */
    public static int getPriority(String packageId) {
        packageId = packageId.toLowerCase();
        if (packageId.contains("com.video_converter.video_compressor".toLowerCase())) {
            return 10;
        } else if (packageId.contains("com.draranor.image_to_text_OCR_scanner".toLowerCase())) {
            return 10;
        } else if (packageId.contains("com.draranor.auto_blur_background_changer".toLowerCase())) {
            return 2;
        }

        return 0;
    }

    /**
     * get a list of apps for crosspromo by combining the global promo and publisher promo list
     *
     * @param context
     * @return list for crosspromo apps
     */
    public static List<KPPromoItem> getPubGPromoAllList(Context context) {
        // Built once from a copy of the global list plus the publisher list, then shuffled; later
        // calls reuse it until it is emptied.
        if (mPubGPromoAllList.size() <= 0) {
            List<KPPromoItem> promoItemList = new ArrayList<>(getGlobalPromoList(context));
            promoItemList.addAll(getPublisherPromoList(context));
            Collections.shuffle(promoItemList);
            mPubGPromoAllList.addAll(promoItemList);
        }
        // Runs on every call, so any caller mutation of the returned list is re-sorted by priority
        // next time.
        takeFocusedAppToTop();
        return mPubGPromoAllList;
    }

    /**
     * get a promo list of n size (take n/2 from global promo and n/2 from publisher promo)
     *
     * @param context
     * @param size
     * @return promo list
     */
    public static List<KPPromoItem> getPubGPromoList(Context context, int size) {
        // When the whole combined list fits, that shared list is returned. Otherwise half of size
        // comes from each source list (raw, not priority-sorted). Example: size 6, global 4,
        // publisher 8 gives 3 + 3 = 6 items; size 5 gives 2 + 2 = 4; a global list of only 2 gives
        // 2 + 3. A size of 0 or less, or an empty combined list, returns a new empty list.
        if (getPubGPromoAllList(context).size() > 0 && getPubGPromoAllList(context).size() <= size) {
            return getPubGPromoAllList(context);
        }
        if (size > 0 && getPubGPromoAllList(context).size() > size) {
            List<KPPromoItem> GList = new ArrayList<>();
            List<KPPromoItem> PList = new ArrayList<>();
            int Gcount = size / 2;
            int Pcount = size / 2;

            if (Gcount > 0 && getGlobalPromoList(context).size() >= Gcount) {
                GList = new ArrayList<>(getGlobalPromoList(context).subList(0, Gcount));
            } else {
                // Assigning the shared cache is harmless here because its items are copied into a
                // new list before shuffling.
                GList = getGlobalPromoList(context);
            }

            if (Pcount > 0 && getPublisherPromoList(context).size() >= Pcount) {
                PList = new ArrayList<>(getPublisherPromoList(context).subList(0, Pcount));
            } else {
                PList = getPublisherPromoList(context);
            }

            // Shuffling this fresh list leaves the cached source lists in their original order.
            List<KPPromoItem> promoItemList = new ArrayList<>(GList);
            promoItemList.addAll(PList);
            Collections.shuffle(promoItemList);
            return promoItemList;

        }
        return new ArrayList<KPPromoItem>();
    }

    /**
     * call when want promo list of publisher
     *
     * @param context
     * @return list of promo
     */
    public static List<KPPromoItem> getPublisherPromoList(Context context) {
        if (mOrgPublisherPromoList.size() <= 0) {
            onLoadPublisherPromoList(context);
        }
        return mOrgPublisherPromoList;
    }

    /**
     * get a random promo item from global promo list
     *
     * @param context
     * @return a random promo item
     */
    public static KPPromoItem getRandomGlobalPromoItem(Context context) {
        // With an empty list randInt(0, 0) returns 0, the size check fails and null is returned,
        // so callers must handle null.
        KPPromoItem kpPromoItem = null;
        if (getGlobalPromoList(context).size() == 1) {
            kpPromoItem = getGlobalPromoList(context).get(0);
        } else {
            // randInt treats max as inclusive, so the last index is the highest draw.
            int rand = randInt(0, Math.max(getGlobalPromoList(context).size() - 1, 0));
            if (getGlobalPromoList(context).size() > rand) {
                kpPromoItem = getGlobalPromoList(context).get(rand);
            }
        }

        return kpPromoItem;
    }

    /**
     * Draws from the global list only, with the same single-item and empty-list behaviour as
     * getRandomGlobalPromoItem.
     */
    public static KPPromoItem getRandomPromoItem(Context context) {
        KPPromoItem kpPromoItem = null;
        if (getGlobalPromoList(context).size() == 1) {
            kpPromoItem = getGlobalPromoList(context).get(0);
        } else {
            int rand = randInt(0, Math.max(getGlobalPromoList(context).size() - 1, 0));
            if (getGlobalPromoList(context).size() > rand) {
                kpPromoItem = getGlobalPromoList(context).get(rand);
            }
        }

        return kpPromoItem;
    }

    /**
     * get a random promo item from publisher promo list
     *
     * @param context
     * @return a random promo item
     */
    public static KPPromoItem getRandomPublisherPromoItem(Context context) {
        // Same selection over the publisher list; null when it is empty.
        KPPromoItem kpPromoItem = null;
        if (getPublisherPromoList(context).size() == 1) {
            kpPromoItem = getPublisherPromoList(context).get(0);
        } else {
            int rand = randInt(0, Math.max(getPublisherPromoList(context).size() - 1, 0));
            if (getPublisherPromoList(context).size() > rand) {
                kpPromoItem = getPublisherPromoList(context).get(rand);
            }
        }

        return kpPromoItem;
    }

    public static String getRandomSessionString() {
        // 130 random bits printed in base 32 give at most 26 characters (130 / 5); leading zero
        // bits make the string shorter.
        return new BigInteger(130, random).toString(32);
    }

    public static float getRatingFor(String itemValue) {
        try {
            // Cuts the value down to the package id, starting at the prefix. If the prefix is
            // missing, indexOf returns -1 and substring throws; the catch then falls through to
            // the default 4.5. The com.video_converter entry below starts with a different prefix,
            // so it can only match if its value also contains "com.draranor.".
            itemValue = itemValue.substring(itemValue.indexOf("com.draranor."));
            switch (itemValue) {
                // Matches need the exact id after cutting, so a value with trailing text such as
                // "&referrer=..." falls through to the default 4.5.
                case "com.draranor.auto_blur_background_changer":
                    return 4.4f;
                case "com.draranor.image_to_text_OCR_scanner":
                    return 4.31f;
                case "com.draranor.audio_video_manager":
                    return 4.45f;
                case "com.draranor.face_swap_football":
                    return 4.83f;
                case "com.draranor.language_translator_voice_text":
                    return 4.7f;
                case "com.draranor.audio_trimmer":
                    return 4.6f;
                case "com.draranor.audio_cutter":
                    return 4.65f;
                case "com.draranor.video_to_audio":
                    return 4.45f;
                case "com.draranor.noice_reducer":
                    return 4.0f;
                case "com.draranor.thai_image_to_text_OCR_scanner":
                    return 4.6f;
                case "com.draranor.ocr_all_indian_language":
                    return 5.0f;
                case "com.video_converter.video_compressor":
                    return 4.5f;
                case "com.draranor.video_noise_reducer":
                    return 4.2f;
            }
        }catch (Exception e){
        }

        return 4.5f;
    }

    /**
     * Uses binary units with two decimals: 1536 gives "1.50 kb", 3145728 gives "3.00 mb". Sizes
     * below 1024 still show in kb (512 gives "0.50 kb"), and 1 TiB or more returns an empty
     * string.
     */
    public static String getStringSizeLengthFile(long size) {

        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;


        if (size < sizeMb)
            return df.format(size / sizeKb) + " kb";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " mb";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " gb";

        return "";
    }

    public static String getTimeZone() {
        if (umtimezone != null && umtimezone.length() > 0) {
            return umtimezone;
        } else {
            umtimezone = KPCrossConstants.NO_TIMEZONE;
            try {
                umtimezone = TimeZone.getDefault().getID();
                // Example: "America/New_York" becomes "America_New_York".
                umtimezone = umtimezone.replaceAll("[^a-zA-Z0-9]+", "_");
            } catch (Exception e) {
            }

            return umtimezone;
        }
    }

    public static boolean isHtml(final String string) {
        Matcher matcher = htmlTagPattern.matcher(string);
        // True if any fixed marker such as "/>" or "body>" is present, the text starts with a
        // doctype, or the tag pattern finds a lowercase tag, e.g. "a <b>bold</b>".
        return string.contains("/>") || string.contains("head>")
                || string.contains("body>") || string.contains("html>")
                || string.contains("<html") || string.startsWith("<!DOCTYPE") || matcher.find();
    }

    /**
     * True if the text parses as a JSON object or array; "[]" passes, while a bare number or
     * quoted string fails both parsers and returns false.
     */
    public static boolean isJSON(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * First checks the active network for connected-or-connecting. If that is false, the result
     * depends only on Wi-Fi: true when Wi-Fi is enabled and its network state reads CONNECTED.
     * Exceptions are logged and the result computed so far is returned.
     */
    public static boolean isNetworkPresent(Context context) {
        boolean result = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    result = activeNetwork.isConnectedOrConnecting();
                }
            }
            if (!result) {
                WifiManager mainWifi;
                NetworkInfo wifiInfo;
                mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo.State state = wifiInfo.getState();
                if (mainWifi.isWifiEnabled()) {
                    if (state.toString().equalsIgnoreCase("CONNECTED")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

        } catch (Exception e) {
            Log.e("Network Avail Error", String.valueOf(e.getMessage()));
        }
        return result;
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // Requires the whole input to match the platform email pattern; null or empty input
            // returns false.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The lifecycle hooks here and below do no work; calling them has no effect.
     */
    public static void onDestroy(Activity activity) {
    }

    /**
     * load global promo list
     *
     * @param context
     */
    public static void onLoadGlobalPromoList(Context context) {
        // Clears and rebuilds the global list from settings keys numbered
        // 1..GLOBAL_CROSS_PROMO_COUNT, e.g. a count of 2 reads gb_promo_value_1 and
        // gb_promo_value_2. Only values containing the fixed publisher substring (checked in
        // lowercase) are kept, and a non-positive count leaves the list empty.
        mOrgGlobalPromoList.clear();
        int cross_promo_count = KPCrossSettings.getInstance(context).getIntValue(KPCrossConstants.GLOBAL_CROSS_PROMO_COUNT);
        if (cross_promo_count > 0) {
            for (int i = 0; i < cross_promo_count; i++) {
                String CP_VALUE = "gb_promo_value_" + (i + 1);
                String CP_IMG = "gb_promo_img_" + (i + 1);
                String CP_IMGB = "gb_promo_big_img_" + (i + 1);
                String CP_TITLE = "gb_promo_title_" + (i + 1);
                String CP_ACTION = "gb_promo_action_" + (i + 1);
                String CP_DOWNLOAD = "gb_promo_download_" + (i + 1);
                String CP_DESC = "gb_promo_desc_" + (i + 1);
                String CP_LOCATION = "gb_promo_location_" + (i + 1);
                String CP_CARRIER = "gb_promo_carrier_" + (i + 1);
                // A value containing "http" is used as the link as-is, and the installed-app check
                // is not applied to it.
                if (KPCrossSettings.getInstance(context).getStringValue(CP_VALUE).contains("http")) {
                    if (KPCrossSettings.getInstance(context).getStringValue(CP_VALUE).toLowerCase().contains("draranor")) {
                        mOrgGlobalPromoList.add(new KPPromoItem(KPCrossSettings.getInstance(context).getStringValue(CP_TITLE),
                                KPCrossSettings.getInstance(context).getStringValue(CP_ACTION), KPCrossSettings.getInstance(context).getStringValue(CP_VALUE),
                                KPCrossSettings.getInstance(context).getStringValue(CP_IMG), KPCrossSettings.getInstance(context).getStringValue(CP_IMGB), KPCrossSettings.getInstance(context).getStringValue(CP_DOWNLOAD),
                                KPCrossSettings.getInstance(context).getStringValue(CP_DESC), KPCrossSettings.getInstance(context).getStringValue(CP_LOCATION), KPCrossSettings.getInstance(context).getStringValue(CP_CARRIER)));

                        //  fetch item image
                        if (!KPCrossSettings.getInstance(context).getStringValue(CP_IMG).isEmpty())
                            Picasso.get().load(KPCrossSettings.getInstance(context).getStringValue(CP_IMG)).fetch();
                    }
                } else {
                    if (!getPkgAppsList(context, false).contains(KPCrossSettings.getInstance(context).getStringValue(CP_VALUE)) && KPCrossSettings.getInstance(context).getStringValue(CP_VALUE).toLowerCase().contains("draranor")) {
                        mOrgGlobalPromoList.add(new KPPromoItem(KPCrossSettings.getInstance(context).getStringValue(CP_TITLE),
                                KPCrossSettings.getInstance(context).getStringValue(CP_ACTION), "market://details?id=" + KPCrossSettings.getInstance(context).getStringValue(CP_VALUE),
                                KPCrossSettings.getInstance(context).getStringValue(CP_IMG), KPCrossSettings.getInstance(context).getStringValue(CP_IMGB), KPCrossSettings.getInstance(context).getStringValue(CP_DOWNLOAD),
                                KPCrossSettings.getInstance(context).getStringValue(CP_DESC), KPCrossSettings.getInstance(context).getStringValue(CP_LOCATION), KPCrossSettings.getInstance(context).getStringValue(CP_CARRIER)));

                        //  fetch item image
                        if (!KPCrossSettings.getInstance(context).getStringValue(CP_IMG).isEmpty())
                            Picasso.get().load(KPCrossSettings.getInstance(context).getStringValue(CP_IMG)).fetch();
                    }
                }
            }
        }
    }

    /**
     * load list of local promo
     *
     * @param context
     * @return promo list
     */
    private static List<KPPromoItem> onLoadLocalPromoList(Context context) {
        // Fills the combined cache from a shuffled copy of the bundled products only when it is
        // empty, then sorts it by priority.
        if (mPubGPromoAllList.size() <= 0) {
            mPubGPromoAllList.clear();
            List<KPPromoItem> promotionItems = new ArrayList<>(ItemList.getProducts(context));
            Collections.shuffle(promotionItems);
            mPubGPromoAllList.addAll(promotionItems);
        }
        takeFocusedAppToTop();
        return mPubGPromoAllList;
    }

    /**
     * load publisher promo list
     *
     * @param context
     */
    public static void onLoadPublisherPromoList(Context context) {
        // Same rules as onLoadGlobalPromoList, but with promo_* keys and the CROSS_PROMO_COUNT
        // count.
        mOrgPublisherPromoList.clear();
        int cross_promo_count = KPCrossSettings.getInstance(context).getIntValue(KPCrossConstants.CROSS_PROMO_COUNT);
        if (cross_promo_count > 0) {
            for (int i = 0; i < cross_promo_count; i++) {
                String CP_VALUE = "promo_value_" + (i + 1);
                String CP_IMG = "promo_img_" + (i + 1);
                String CP_IMGB = "promo_big_img_" + (i + 1);
                String CP_TITLE = "promo_title_" + (i + 1);
                String CP_ACTION = "promo_action_" + (i + 1);
                String CP_DOWNLOAD = "promo_download_" + (i + 1);
                String CP_DESC = "promo_desc_" + (i + 1);
                String CP_LOCATION = "promo_location_" + (i + 1);
                String CP_CARRIER = "promo_carrier_" + (i + 1);
                if (KPCrossSettings.getInstance(context).getStringValue(CP_VALUE).contains("http")) {
                    if (KPCrossSettings.getInstance(context).getStringValue(CP_VALUE).toLowerCase().contains("draranor")) {
                        mOrgPublisherPromoList.add(new KPPromoItem(KPCrossSettings.getInstance(context).getStringValue(CP_TITLE),
                                KPCrossSettings.getInstance(context).getStringValue(CP_ACTION), KPCrossSettings.getInstance(context).getStringValue(CP_VALUE),
                                KPCrossSettings.getInstance(context).getStringValue(CP_IMG), KPCrossSettings.getInstance(context).getStringValue(CP_IMGB), KPCrossSettings.getInstance(context).getStringValue(CP_DOWNLOAD),
                                KPCrossSettings.getInstance(context).getStringValue(CP_DESC), KPCrossSettings.getInstance(context).getStringValue(CP_LOCATION), KPCrossSettings.getInstance(context).getStringValue(CP_CARRIER)));

                        // fetch item image
                        if (!KPCrossSettings.getInstance(context).getStringValue(CP_IMG).isEmpty())
                            Picasso.get().load(KPCrossSettings.getInstance(context).getStringValue(CP_IMG)).fetch();
                    }
                } else {
                    if (!getPkgAppsList(context, false).contains(KPCrossSettings.getInstance(context).getStringValue(CP_VALUE)) && KPCrossSettings.getInstance(context).getStringValue(CP_VALUE).toLowerCase().contains("draranor")) {
                        mOrgPublisherPromoList.add(new KPPromoItem(KPCrossSettings.getInstance(context).getStringValue(CP_TITLE),
                                KPCrossSettings.getInstance(context).getStringValue(CP_ACTION), "market://details?id=" + KPCrossSettings.getInstance(context).getStringValue(CP_VALUE),
                                KPCrossSettings.getInstance(context).getStringValue(CP_IMG), KPCrossSettings.getInstance(context).getStringValue(CP_IMGB), KPCrossSettings.getInstance(context).getStringValue(CP_DOWNLOAD),
                                KPCrossSettings.getInstance(context).getStringValue(CP_DESC), KPCrossSettings.getInstance(context).getStringValue(CP_LOCATION), KPCrossSettings.getInstance(context).getStringValue(CP_CARRIER)));

                        //  fetch item image
                        if (!KPCrossSettings.getInstance(context).getStringValue(CP_IMG).isEmpty())
                            Picasso.get().load(KPCrossSettings.getInstance(context).getStringValue(CP_IMG)).fetch();
                    }
                }
            }
        }
    }

    public static boolean onOpenGooglePlayWithoutChooser(Context context,
                                                         String appPackageName) {
        String url = appPackageName;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Here we use PackageManager to find all package that can handle VIEW
        // with the given URL
        PackageManager pm = context.getPackageManager();
        // Only the Google Play store activity among the handlers is launched directly; if none is
        // found nothing starts and false is returned.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        boolean found = false;
        for (int i = 0; i < activities.size(); i++) {
            ResolveInfo ri = activities.get(i);

            // We search if Android Market is installed
            if (ri.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                // Google Play application is found. So we set the package and
                // the
                // class name
                // of the component that the Intent must use
                ComponentName name = new ComponentName(
                        ri.activityInfo.applicationInfo.packageName,
                        ri.activityInfo.name);

                // NEW_TASK lets this start from a non-activity context; RESET_TASK_IF_NEEDED
                // brings the store's task to a clean state if it already exists.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                context.startActivity(intent);

                found = true;
                break;
            }
        }

        return found;
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to nearest: 45 px at density 2.0 gives 22.5 + 0.5 = 23.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses system density and truncates: 45 px at density 2.0 gives 22.
        return (int) (px / displayMetrics.density);
    }

    /**
     * get random number
     *
     * @param min
     * @param max
     * @return
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        // Both bounds are inclusive: randInt(0, 4) calls nextInt(5) and yields 0..4. If max is
        // below min the bound is zero or negative and nextInt throws IllegalArgumentException.
        return rand.nextInt((max - min) + 1) + min;
    }

    private static void resetBannerCounter(Context context) {
        // Loads the persisted count; see getBannerRequestCount for the default.
        BannerRequestCount = getBannerRequestCount(context);
    }

    /**
     * Only the most recent observer and listener are kept, so a new runAfterBeingDrawn call
     * unregisters the still-pending listener of the previous call and only the latest action stays
     * scheduled.
     */
    private static ViewTreeObserver layoutObserver;

    private static OnGlobalLayoutListener mOnGlobalLayoutListener;

    public static void runAfterBeingDrawn(final View view, final Runnable action) {
        if (layoutObserver != null && layoutObserver.isAlive()
                && mOnGlobalLayoutListener != null) {
            // Below API 16 only the older removal method name exists.
            if (Build.VERSION.SDK_INT < 16) {
                layoutObserver.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
            } else {
                layoutObserver.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            }
        }

        // The observer is captured so a later call can remove this listener if it has not fired;
        // inside the listener the view's current observer is used instead.
        layoutObserver = view.getViewTreeObserver();
        mOnGlobalLayoutListener = new OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // This hack can get painful, we are using it to catch
                // drawing of views is finished, once
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        };
        // The listener removes itself when it fires, so the action runs after the next layout
        // pass only.
        layoutObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    public static void runJustBeforeBeingDrawn(final View view,
                                               final Runnable action) {
        // Runs the action, then unregisters so it fires for one frame only; returning true lets
        // that frame draw. Unlike runAfterBeingDrawn, nothing is tracked statically, so separate
        // calls do not cancel each other.
        final OnPreDrawListener preDraw = new OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                action.run();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDraw);
    }

    /**
     * Shows a dialog with the item's bundled icon and a need-internet message. Cancel only
     * dismisses; the other button reports true to the listener, opens system settings and
     * dismisses. Any failure while building the icon is swallowed, leaving the icon area empty.
     */
    public static void showAskForInternetActivationDialog(Context context, final KPPromoItem kpPromoItem, final KPRequestCompletionListener<Boolean> kpRequestCompletionListener) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.internet_dialog, null);

        try {
            ((LinearLayout) dialogView.findViewById(R.id.adFrameLayoutHolder)).removeAllViews();
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int padding = dip2px(context, 15);
            imageView.setPadding(padding,padding,padding,padding);
            // The icon comes from getDrawableFor, so the remote image link is used only as a name
            // for a local resource.
            Picasso.get().load(getDrawableFor(kpPromoItem.getImglink())).into(imageView);
            ((LinearLayout) dialogView.findViewById(R.id.adFrameLayoutHolder)).addView(imageView);
            ((LinearLayout) dialogView.findViewById(R.id.adFrameLayoutHolder)).setGravity(Gravity.CENTER);
        } catch (Exception e) {

        }

        ((TextView) dialogView.findViewById(R.id.title_text)).setText(context.getString(R.string.need_internet_forapp_txt));


        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the settings screen is launched.
                if (kpRequestCompletionListener != null)
                    kpRequestCompletionListener.requestComplete(true);

                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                dialog.getContext().startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Starts the sync service in its default mode; startSyncBackground adds the SYNC_BACKGROUND
     * extra set to true.
     */
    public static void startSync(Context context) {
        Intent intent = new Intent(context, KPSyncService.class);
        context.startService(intent);
    }

    public static void startSyncBackground(Context context) {
        Intent intent = new Intent(context, KPSyncService.class);
        intent.putExtra(KPCrossConstants.SYNC_BACKGROUND, true);
        context.startService(intent);
    }

    /**
     * For each position, any later item with a higher priority is swapped in, so afterwards
     * priorities do not increase down the list. Example priorities [0, 2, 10]: i=0 gives [2, 0,
     * 10] then [10, 0, 2]; i=1 gives [10, 2, 0]. Each pass calls getPriority repeatedly, so cost
     * grows with the square of the list size.
     */
    private static void takeFocusedAppToTop(){

        for(int i  = 0; i < mPubGPromoAllList.size(); i++){

            for(int j = i + 1; j<mPubGPromoAllList.size(); j++){

                KPPromoItem kpPromoItem = mPubGPromoAllList.get(j);
                if(getPriority(mPubGPromoAllList.get(j).getItemvalue()) > getPriority(mPubGPromoAllList.get(i).getItemvalue())){
                    Collections.swap(mPubGPromoAllList, i, j);
                }
            }
        }
    }


    /**
     * take the user to google play or app store
     * add the pacakge name of the app as a referrer.
     * in this way we can track application installed from which app
     *
     * @param context
     * @param itemvalue
     */
    public static void takeUserToTheStore(Context context, String itemvalue) {
        String referrer = "&referrer=utm_source%3D"
                + context.getApplicationContext().getPackageName();
        Uri uri = Uri.parse(itemvalue
                + referrer);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // CLEAR_TASK only takes effect together with NEW_TASK, so the store opens in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

            // The web fallback applies only to non-http links with a details id; an http link that
            // no app can open does nothing.
            if (!itemvalue.contains("http") && itemvalue.contains("details?id=")) {

                String appid = itemvalue.substring((itemvalue
                        .indexOf("details?id=") + 11));

                Uri uri1 = Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + appid
                                + "&referrer=utm_source%3D"
                                + context.getApplicationContext()
                                .getPackageName());

                Intent i = new Intent(Intent.ACTION_VIEW, uri1);
                context.startActivity(i);

            }
        }
    }

    public static void updateBannerRequestCount(Context context) {
        // Persists the in-memory counter synchronously so the next process resumes the same cycle.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("BANNER_REQUEST_COUNT", BannerRequestCount).commit();
    }

    public static void updateCrossPromoFreq(Context context) {
        // Copies the integer stored under CROSS_PROMO_COUNT into the CROSS_FREQ preference that
        // getCrossPromoFreq reads.
        int cross_promo_freq = KPCrossSettings.getInstance(context).getIntValue(KPCrossConstants.CROSS_PROMO_COUNT);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("CROSS_FREQ", cross_promo_freq).commit();
    }

    public static String youTubeLinkWithoutProtocolAndDomain(String url) {
        Pattern youTubeUrlRegEx = Pattern
                .compile("^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/");
        Matcher matcher = youTubeUrlRegEx.matcher(url);

        if (matcher.find()) {
            return url.replace(matcher.group(), "");
        }

        return url;
    }
}
