/*
 * Checks that the preferences object the service side gets from MultiProcessPreferencesHolder
 * reads what the screen side wrote, and that its writes reach the screen side. setUp seeds the
 * screen preferences through TestSupport. Each test then reads or edits through service and
 * compares the result with the screen preferences or with AppPrefs.
 */
package com.solteno.multiprocesspreferences;

import android.content.SharedPreferences;

import com.solteno.TestSupport;
import com.solteno.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {

    private SharedPreferences screen;
    private ObservablePreferences service;

    @Before
    public void setUp() {
        screen = TestSupport.prefs("switchEnable", true, "showClearView", false);
        service = MultiProcessPreferencesHolder.getInstance(TestSupport.app());
    }

    @Test
    public void settingsAndChangesReachTheOtherSide() {
        // Values seeded on the screen side must be visible through service before any service
        // write.
        assertTrue(service.getBoolean("switchEnable", false));
        assertFalse(service.getBoolean("showClearView", true));

        // The applied edit must already be on the screen side at the next line, because
        // AppPrefs.isEnabled reads switchEnable from there.
        service.edit().putBoolean("switchEnable", false).putBoolean("showClearView", true).apply();
        assertFalse(AppPrefs.isEnabled(TestSupport.app()));
        assertFalse(service.getBoolean("switchEnable", true));
        assertTrue(service.getBoolean("showClearView", false));
    }

    @Test
    public void everyTypeKeepsItsValue() {
        // 1L << 40 is 1099511627776, beyond the int range, so a long squeezed through an int fails
        // here; -3 checks that the sign survives.
        service.edit().putInt("i", -3).putLong("l", 1L << 40).putFloat("f", 2.5f).putString("s", "de").commit();
        assertEquals(-3, service.getInt("i", 0));
        assertEquals(1L << 40, service.getLong("l", 0));
        assertEquals(2.5f, service.getFloat("f", 0), 0);
        assertEquals("de", service.getString("s", null));
        assertEquals("de", screen.getString("s", null));
    }

    @Test
    public void missingOrRemovedKeysGiveTheDefault() {
        // A removal through service must remove the key on the screen side too, after which every
        // getter returns its default.
        service.edit().remove("switchEnable").commit();
        assertFalse(screen.contains("switchEnable"));
        assertTrue(service.getBoolean("switchEnable", true));
        assertEquals(7, service.getInt("none", 7));
        assertEquals(7L, service.getLong("none", 7));
        assertEquals(7f, service.getFloat("none", 7), 0);
        assertEquals("d", service.getString("none", "d"));
    }
}
