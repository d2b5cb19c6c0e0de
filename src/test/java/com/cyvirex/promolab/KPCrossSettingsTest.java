/*
 * Checks the promo settings store: a reset that keeps only the given entries with their types, and
 * both a committed editor batch and single set and remove calls taking effect.
 */
package com.cyvirex.promolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KPCrossSettingsTest {

    @Test
    public void resetKeepsOnlyTheGivenValuesByTheirType() {
        KPCrossSettings settings = KPCrossSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setStringValue("MORE_APP_LINK", "old");
        settings.setIntValue("CROSS_PROMO_COUNT", 4);

        Map<String, Object> keep = new HashMap<>();
        keep.put("GLOBAL_CROSS_PROMO_COUNT", 2);
        keep.put("STORE_NAME", "store");
        keep.put("flag", true);
        keep.put("since", 7L);
        keep.put("ratio", 0.5d);
        keep.put("volume", 0.25f);
        // The keep-map is expected to be emptied by the reset; each of its Integer, String,
        // Boolean, Long, Double and Float values must come back through the matching typed getter,
        // while other keys are dropped and a dropped int reads as 0.
        settings.onResetExcept(keep);

        assertTrue(keep.isEmpty());
        assertFalse(settings.getPreference().contains("MORE_APP_LINK"));
        assertEquals(0, settings.getIntValue("CROSS_PROMO_COUNT"));
        assertEquals(2, settings.getIntValue("GLOBAL_CROSS_PROMO_COUNT"));
        assertEquals("store", settings.getStringValue("STORE_NAME"));
        assertTrue(settings.getBoolValue("flag"));
        assertEquals(7L, settings.getLongValue("since"));
        // The double is read back as a float and compared as 0.5f with zero tolerance.
        assertEquals(0.5f, settings.getDoubleValue("ratio"), 0f);
        assertEquals(0.25f, settings.getFloatValue("volume"), 0f);
    }

    @Test
    public void aSingleWriteAfterACommittedBatchIsStoredAtOnce() {
        KPCrossSettings settings = KPCrossSettings.getInstance(RuntimeEnvironment.getApplication());
        // The batch is written through the shared editor and only read after
        // commitPreferenceEditor; the single set and remove calls after it need no commit call.
        settings.getPreferenceEditor().putInt("batch", 1);
        settings.commitPreferenceEditor();
        assertEquals(1, settings.getIntValue("batch"));

        settings.setStringValue("MORE_APP_LINK", "link");
        assertEquals("link", settings.getStringValue("MORE_APP_LINK"));
        settings.removeKeyValue("MORE_APP_LINK");
        assertFalse(settings.getPreference().contains("MORE_APP_LINK"));
    }
}
