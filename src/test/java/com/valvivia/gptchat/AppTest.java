/*
 * Checks that each typed App setting returns what was stored under its key, that reading a key
 * with another type's getter throws ClassCastException, and that a primitive getter on an unset
 * key throws NullPointerException.
 */
package com.valvivia.gptchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void settingsKeepTheirType() {
        App.setBooleanSetting("b", true);
        App.setIntSetting("i", 7);
        App.setLongSetting("l", 8L);
        App.setStringSetting("s", "text");
        assertTrue(App.getBooleanSetting("b"));
        assertEquals(7, App.getIntSetting("i"));
        assertEquals(8L, App.getLongSetting("l"));
        assertEquals("text", App.getStringSetting("s"));
        // The int 7 is not widened: reading it as long throws.
        assertThrows(ClassCastException.class, () -> App.getLongSetting("i"));
        // No default is supplied for a missing key.
        assertThrows(NullPointerException.class, () -> App.getIntSetting("unset"));
    }
}
