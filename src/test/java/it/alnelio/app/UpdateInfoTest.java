/*
 * Checks UpdateInfo.parse on JSON descriptors: which fields it accepts, trims or cuts, and which
 * values make it throw IllegalArgumentException.
 */
package it.alnelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateInfoTest {
    /**
     * The code goes in unquoted so tests can pass a quoted, fractional or overlarge value.
     */
    private static String descriptor(String packageName, String code, String name, String notes) {
        return "{\"enabled\":true,\"packageName\":\"" + packageName + "\",\"versionCode\":" + code
                + ",\"versionName\":\"" + name + "\",\"notes\":\"" + notes + "\"}";
    }

    @Test public void acceptsOwnDescriptorAndRefusesAnotherApp() throws Exception {
        UpdateInfo info = UpdateInfo.parse(descriptor("it.alnelio.app", "12", " 1.2 ", "Note"));
        assertTrue(info.enabled);
        assertEquals(12, info.code);
        assertEquals("1.2", info.name);
        assertThrows(IllegalArgumentException.class,
                () -> UpdateInfo.parse(descriptor("it.alnelio.other", "12", "1.2", "")));
    }

    @Test public void refusesBadCodesAndNames() {
        // The bad codes are a JSON string, a fraction, zero, and 2147483648, one past
        // Integer.MAX_VALUE.
        for (String code : new String[] {"\"12\"", "12.5", "0", "2147483648"}) {
            assertThrows(code, IllegalArgumentException.class,
                    () -> UpdateInfo.parse(descriptor("it.alnelio.app", code, "1.2", "")));
        }
        // Names must be non-blank after trimming and at most 40 characters; 41 ones are refused.
        for (String name : new String[] {"  ", "1".repeat(41)}) {
            assertThrows(name, IllegalArgumentException.class,
                    () -> UpdateInfo.parse(descriptor("it.alnelio.app", "12", name, "")));
        }
        assertThrows(IllegalArgumentException.class, () -> UpdateInfo.parse("{\"enabled\":\"true\"}"));
    }

    @Test public void disabledSkipsTheRestAndNotesAreCut() throws Exception {
        // A disabled descriptor parses even with another app's package, so no other field is
        // checked; notes are cut to 400 characters, not refused.
        UpdateInfo off = UpdateInfo.parse("{\"enabled\":false,\"packageName\":\"it.alnelio.other\"}");
        assertFalse(off.enabled);
        assertEquals(400, UpdateInfo.parse(descriptor("it.alnelio.app", "12", "1.2", "n".repeat(401))).notes.length());
    }
}
