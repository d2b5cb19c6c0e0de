/*
 * Process-wide store of typed values kept in a SecurePreferences file. Most setters open their own
 * editor and commit at once. setStringValue and removeKeyValue instead queue onto a shared editor
 * while one is open from getPreferenceEditor, and those changes are stored only when
 * commitPreferenceEditor runs. With no shared editor open, the call on the null field throws and
 * the catch writes and commits directly.
 */
package com.cyvirex.promolab;

import android.content.Context;
import android.content.SharedPreferences;

import com.securepreferences.SecurePreferences;

import java.util.Iterator;
import java.util.Map;

public final class KPCrossSettings {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static KPCrossSettings appSettingSingleton = null;
    private Context mContext = null;
    private SharedPreferences.Editor mEditor = null;
    private SecurePreferences prefs = null;
    private boolean mEditorOpened = false;

    private KPCrossSettings(Context context) {
        this.mContext = context;
        //Create up the Secure sharedPeferences
        String password = "YOUR_PREFS_PASSWORD";
        String fileName = "my_user_prefs.xml";
        // Earlier values are read back only through a SecurePreferences opened with this same
        // password and file name.
        prefs = new SecurePreferences(mContext, password, fileName);
    }

    /**
     * The Context from the first call is the one kept; contexts passed in later calls are ignored.
     */
    public static KPCrossSettings getInstance(Context context) {
        if (appSettingSingleton == null) {
            appSettingSingleton = new KPCrossSettings(context);
        }
        return appSettingSingleton;
    }

    /**
     * Writes everything queued on the shared editor and lets it go, so later single writes are
     * stored at once. If no editor was opened, mEditor is null and the call only resets the flag.
     */
    public void commitPreferenceEditor() {
        try {
            mEditor.commit();
        } catch (Exception ignored) {
        }

        mEditor = null;
        mEditorOpened = false;
    }

    public boolean getBoolValue(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Doubles are stored as floats, so this reads a float; it returns -1 when the key is absent.
     */
    public float getDoubleValue(String key) {
        return prefs.getFloat(key, -1);
    }

    public float getDoubleValue(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public float getFloatValue(String key) {
        return prefs.getFloat(key, -1);
    }

    public float getFloatValue(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public int getIntValue(String key) {
        return prefs.getInt(key, 0);
    }

    public int getIntValue(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLongValue(String key) {
        return prefs.getLong(key, 0);
    }

    public long getLongValue(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public SharedPreferences getPreference() {
        return prefs;
    }

    /**
     * Repeated calls return the same editor until commitPreferenceEditor clears it, so edits from
     * several callers land in one batch.
     */
    public SharedPreferences.Editor getPreferenceEditor() {
        if (mEditorOpened)
            return mEditor;

        mEditorOpened = true;

        mEditor = prefs.edit();
        return mEditor;
    }

    public String getStringValue(String key) {
        return prefs.getString(key, "");
    }

    public String getStringValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Wipes all preferences, then writes back each entry in the map. Only Integer, String,
     * Boolean, Long, Double and Float values are restored; others are dropped. The map is emptied as it
     * is read.
     */
    public void onResetExcept(Map<String, Object> theDangerList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // Clear first so the values restored below are not wiped afterwards
        editor.commit();

        Iterator<Map.Entry<String, Object>> iterator = theDangerList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();

            // A null value matches no instanceof check, so its key is not restored.
            if (entry.getValue() instanceof Integer) {
                setIntValue(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue() instanceof String) {
                setStringValue(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                setBoolValue(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Long) {
                setLongValue(entry.getKey(), (Long) entry.getValue());
            } else if (entry.getValue() instanceof Double) {
                // setDoubleValue narrows to float, so a Double of 0.1 is read back as 0.1f.
                setDoubleValue(entry.getKey(), (Double) entry.getValue());
            } else if (entry.getValue() instanceof Float) {
                setFloatValue(entry.getKey(), (Float) entry.getValue());
            }
            // Every entry is printed, including those of unsupported types that were skipped.
            System.out.println(entry.getKey() + " = " + entry.getValue());
            iterator.remove(); // avoids a ConcurrentModificationException
        }
    }

    /**
     * While a shared editor is open, the removal waits for commitPreferenceEditor. Otherwise
     * mEditor is null, the call throws, and the key is removed and committed at once.
     */
    public void removeKeyValue(String key) {
        try {
            mEditor.remove(key);
        } catch (Exception e) {
            SharedPreferences.Editor oEditor = prefs.edit();
            oEditor.remove(key);
            oEditor.commit();
        }
    }

    /**
     * Commits at once through a fresh editor, even while a shared editor holds queued changes, so
     * this value can be stored before those.
     */
    public void setBoolValue(String key, boolean value) {
        SharedPreferences.Editor oEditor = prefs.edit();
        oEditor.putBoolean(key, value);
        oEditor.commit();
    }

    public void setDoubleValue(String key, double value) {
        SharedPreferences.Editor oEditor = prefs.edit();
        oEditor.putFloat(key, (float) value);
        oEditor.commit();
    }

    public void setFloatValue(String key, float value) {
        SharedPreferences.Editor oEditor = prefs.edit();
        oEditor.putFloat(key, value);
        oEditor.commit();
    }

    public void setIntValue(String key, int value) {
        SharedPreferences.Editor oEditor = prefs.edit();
        oEditor.putInt(key, value);
        oEditor.commit();
    }

    public void setLongValue(String key, long value) {
        SharedPreferences.Editor oEditor = prefs.edit();
        oEditor.putLong(key, value);
        oEditor.commit();
    }

    /**
     * Same two paths as removeKeyValue: queued on the open shared editor, or written and committed
     * at once when none is open.
     */
    public void setStringValue(String key, String value) {
        try {
            mEditor.putString(key, value);
        } catch (Exception e) {
            SharedPreferences.Editor oEditor = prefs.edit();
            oEditor.putString(key, value);
            oEditor.commit();
        }
    }


}
