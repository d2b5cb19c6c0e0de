/*
 * Stores app settings, counters and flags in the app's default SharedPreferences through static
 * pairs of update and get methods, where each pair shares one string key and the getter supplies
 * the value returned while that key is unset. Most writes use commit(), which writes
 * synchronously; a few use apply(), which returns before the disk write. Enums are stored by their
 * name or toString() and read back from that text. Two "mode" updaters raise a stored value toward
 * a cap of 4 and then reset a companion count.
 */
package com.draranor.audio_video_manager.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

/**
 * Holds no state of its own; each method fetches the default preferences from the given Context,
 * and every Context of the app reaches the same store.
 */
public class SharedPref {
    /**
     * Generic readers for keys that have no dedicated wrapper; defaultValue comes back when the
     * key is unset, and a key that holds another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return getDefaultSharedPref(context).getString(key, defaultValue);
    }

    public static boolean getBool(Context context, String key, boolean defaultValue) {
        return getDefaultSharedPref(context).getBoolean(key, defaultValue);
    }

    /**
     * commit() finishes the disk write before returning; isAdvanceGroupVisible reads false until
     * this has been called once.
     */
    public static void updateAdvanceGroupVisibility(Context context, boolean newVisibility) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("IS_ADVANCE_GROUP_VISIBLE", newVisibility).commit();
    }

    public static boolean isAdvanceGroupVisible(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("IS_ADVANCE_GROUP_VISIBLE", false);
    }

    /**
     * Stores the enum's toString() text, and getCurrentProcessingState returns that String rather
     * than an enum, with IDEAL's text when nothing is stored, so callers compare strings.
     */
    public static void updateCurrentProcessingState(Context context, ProcessingState.State newState) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("CURRENT_PROCESSING", newState.toString()).commit();
    }
    public static String getCurrentProcessingState(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("CURRENT_PROCESSING", ProcessingState.State.IDEAL.toString());
    }

    /**
     * Only ever writes true, and nothing in this class clears the key, so getRateUsStatus stays
     * true once this has run.
     */
    public static void updateRateUsStatus(Context context) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("rate_us_status",true).commit();
    }
    public static boolean getRateUsStatus(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("rate_us_status",false);
    }

    /**
     * This counter pair and the two that follow only store and return the number passed in, each
     * reading 0 when unset; any incrementing or threshold check happens in the caller.
     */
    public static void updateRateUsCounter(Context context, int newCount) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("rate_us_counter",newCount).commit();
    }
    public static int getRateUsCounter(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("rate_us_counter",0);
    }

    public static void updatePurchaseScreenFreqCounter(Context context, int newCount) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("purchase_screen_freq",newCount).commit();
    }
    public static int getPurchaseScreenFreqCounter(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("purchase_screen_freq",0);
    }

    public static void updateFullScreenAdFreqCounter(Context context, int newCount) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("full_screen_ad_freq",newCount).commit();
    }
    public static int getFullScreenAdFreqCounter(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("full_screen_ad_freq",0);
    }

    /**
     * A newCount of -1 or lower means "increment": it is replaced by the stored count plus one, so
     * a stored 3 becomes 4 and an unset count (read as 0) becomes 1. Zero and positive values are
     * stored as given.
     */
    public static void updateSessionCount(Context context, int newCount) {

        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);

        if(newCount<=-1) {

            newCount=getSessionCount(context)+1;

        }

        sharedPreferences.edit().putInt("SESSION_COUNT",newCount).commit();
    }
    /**
     * Raises SESSION_COUNT_MODE by 2 toward a cap of 4, then restarts the session count. Traced:
     * unset reads 2 and becomes 4, 4 stays 4, 0 becomes 2, 1 becomes 3, and 3 stays 3 because 5
     * would pass the cap; values above 4 are first clamped to 4.
     */
    public static void updateSessionCountMode(Context context) {

        int lim=4;

        int cnt=getSessionCountMode(context);

        if(cnt>lim) cnt=lim;

        // step up only while the result stays within the limit
        if(cnt+2<=lim) cnt=cnt+2;

        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);

        // apply() updates the in-memory value at once, so getSessionCountMode sees the new mode
        // straight after this line, even before the disk write completes.
        sharedPreferences.edit().putInt("SESSION_COUNT_MODE",cnt).apply();

        // Sets SESSION_COUNT to 1 with a synchronous commit once the new mode is in place.
        updateSessionCount(context,1);

    }

    public static int getSessionCount(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("SESSION_COUNT",0);
    }

    /**
     * Reads the same SESSION_COUNT key as getSessionCount, but falls back to -5 instead of 0, so a
     * caller can tell a count that was never written from a stored zero.
     */
    public static int getSessionCntModeFastCodec(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("SESSION_COUNT",-5);
    }

    public static int getSessionCountMode(Context context) {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getInt("SESSION_COUNT_MODE",2);

    }


    /**
     * updateCounter and updateCounterLazy write the same key; this one blocks on commit(), and the
     * lazy one uses apply() and returns before the disk write.
     */
    public static void updateCounter(Context context, int newCount) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("counter",newCount).commit();
    }

    public static void updateCounterLazy(Context context, int newCount) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("counter",newCount).apply();
    }

    public static int getCounter(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("counter",0);
    }

    /**
     * Stored by name(); getRecentProcessorType passes the text back to valueOf with AUDIO_CUTTER
     * as the default, and valueOf throws IllegalArgumentException if the stored text is not a
     * constant of the enum.
     */
    public static void updateRecentProcessorType(Context context, ProcessorsFactory.ProcessorType processorType) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("RECENT_PROCESSOR",processorType.name()).commit();
    }
    public static ProcessorsFactory.ProcessorType getRecentProcessorType(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return ProcessorsFactory.ProcessorType.valueOf(sharedPreferences.getString("RECENT_PROCESSOR", ProcessorsFactory.ProcessorType.AUDIO_CUTTER.name()));
    }

    /**
     * Works like updateSessionCountMode, but steps by 3 and starts from 1: unset 1 becomes 4, 0
     * becomes 3, and 2, 3 and 4 stay as they are because another 3 would pass 4. Afterwards the
     * use count is reset.
     */
    public static void updateDefaultSpeedUseCountMode(Context context) {
        int cnt=getDefaultSpeedUseCountMode(context);
        int lim=4;
        if(cnt>lim) cnt=lim;
        // step up only while the result stays within the limit
        if(cnt+3<=lim) cnt=cnt+3;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("DEFAULT_SPEED_MODE_KEY",cnt).apply();
        // Passing 0 stores 1, because updateDefaultSpeedUseCount writes its argument plus one.
        updateDefaultSpeedUseCount(context,0);
    }

    public static int getDefaultSpeedUseCountMode(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("DEFAULT_SPEED_MODE_KEY",1);
    }

    /**
     * Writes cnt + 1, not cnt, so a caller passing the current count moves it forward by one (5
     * stores 6); the reader's default of 1 equals the value stored after a reset.
     */
    public static void updateDefaultSpeedUseCount(Context context, int cnt) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("DEFAULT_SPEED_USE_COUNT_KEY",cnt+1).commit();
    }

    public static int getDefaultSpeedUseCount(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("DEFAULT_SPEED_USE_COUNT_KEY",1);
    }

    /**
     * Stored as an int rather than a boolean; isFastCodecUser returns -1 until a value has been
     * written, so callers can tell an unset state from any stored value.
     */
    public static void updateFastCodecUser(Context context, int newValue) {
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("IS_FAST_CODEC_USER",newValue).commit();
    }
    public static int isFastCodecUser(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("IS_FAST_CODEC_USER",-1);
    }


    /**
     * The guide and dialog flags here and below read true while unset, so each counts as showable
     * until its update method stores false.
     */
    public static void updateFilePickGuideShowStatus(Context context, boolean b){
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("FILE_PICKING_GUIDE",b).commit();
    }
    public static boolean canShowBatchBtnGuide(Context context){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("SHOW_BATCH_BTN_GUIDE",true);
    }

    public static void updateShowBatchBtnGuideStatus(Context context, boolean b){
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("SHOW_BATCH_BTN_GUIDE",b).commit();
    }
    public static boolean getFilePickGuideShowStatus(Context context){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("FILE_PICKING_GUIDE",true);
    }

    public static void updateMergeDialogShowStatus(Context context, boolean b){
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("MERGE_GUIDE_DIALOG",b).commit();
    }
    public static boolean getMergeDialogShowStatus(Context context){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("MERGE_GUIDE_DIALOG",true);
    }
    public static void updateVideoFastModeDialogShowStatus(Context context, boolean b){
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("FAST_MODE_DIALOG",b).commit();
    }
    public static boolean getVideoFastModeDialogShowStatus(Context context){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("FAST_MODE_DIALOG",true);
    }

    /**
     * Unlike the guide flags, this flag reads false when unset.
     */
    public static void updateMergeCompleteFlag(Context context, boolean b){
        final SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("MERGE_COMPLETE",b).commit();
    }
    public static boolean getMergeCompleteFlag(Context context){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("MERGE_COMPLETE",false);
    }

    /**
     * Only reads MAIN_PAGE_ENTRY_COUNT and returns 0 when unset;
     * updateMPageEntryCounterToSharedPref is the method that writes the key.
     */
    public static int updateMPageEntryCounterFromSharedPref(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt("MAIN_PAGE_ENTRY_COUNT",0);
    }

    public static final int newUser=0,oldUser=1;

    public static void updateSingleProcessStatus(Context context, boolean state){
        SharedPreferences defaultSharedPreferences = getDefaultSharedPref(context);
        defaultSharedPreferences.edit().putBoolean("SINGLE_PROCESS",state).commit();
    }
    public static boolean isSingleProcessInitiated(Context context){
        SharedPreferences defaultSharedPreferences = getDefaultSharedPref(context);
        return defaultSharedPreferences.getBoolean("SINGLE_PROCESS",false);
    }

    /**
     * Saves whatever the static MetaData.MAIN_PAGE_ENTRY_COUNTER holds at call time, since this
     * method takes no count argument; that field must already hold the intended value.
     */
    public static void updateMPageEntryCounterToSharedPref(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putInt("MAIN_PAGE_ENTRY_COUNT", MetaData.MAIN_PAGE_ENTRY_COUNTER).commit();

    }

    /**
     * Always writes the literal 0.0.7; getVersionName returns 0.0.0 until this has run on the
     * install.
     */
    public static void updateVersionName(Context context){
        SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("VERSION_NAME","0.0.7").commit();
    }

    public static String getVersionName(Context context){
        final SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("VERSION_NAME","0.0.0");
    }

    public static void updateBatchProcessActiveStatus(Context context, boolean isActive){
        final SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("IS_BATCH_PROCESSING_ACTIVE",isActive).commit();

    }

    public static boolean isBatchProcessActive(Context context){
        final SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("IS_BATCH_PROCESSING_ACTIVE",false);
    }

    /**
     * Used by the generic getters and by the single-process and storage methods; the other methods
     * call PreferenceManager directly and reach the same store.
     */
    private static SharedPreferences getDefaultSharedPref(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A null path is replaced with Utilities.getDefaultStorageLocation() before storing, so this
     * method never writes null; getStorageLocation falls back to the same default when the key is
     * unset.
     */
    public static void updateStorageLocation(Context context, String path){
        if(path==null){
            path=Utilities.getDefaultStorageLocation();
        }
        SharedPreferences defaultSharedPreferences = getDefaultSharedPref(context);
        defaultSharedPreferences.edit().putString("STORAGE_LOCATION", path).commit();
    }
    public static String getStorageLocation(Context context){
        SharedPreferences defaultSharedPreferences = getDefaultSharedPref(context);
        return defaultSharedPreferences.getString("STORAGE_LOCATION",Utilities.getDefaultStorageLocation());
    }
}
