/*
 * Sends the receiver's actions as app broadcasts and checks which service it starts, and with
 * which extras, depending on switchEnable, the sleep-time settings and the manufacturer. setUp
 * turns switchEnable on. Each send idles the main looper before taking the next started service.
 */
package com.solteno.receiver;

import android.content.Intent;

import com.solteno.TestSupport;
import com.solteno.service.DoubleTapAccessibilityService;
import com.solteno.service.MyWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorBroadcastReceiverTest {
    /**
     * Prefix shared by every action sent here.
     */
    private static final String A = "android.intent.action.";
    private ShadowApplication app;

    @Before
    public void setUp() {
        TestSupport.prefs("switchEnable", true);
        app = shadowOf(TestSupport.app());
    }

    private Intent send(String action) {
        TestSupport.app().sendBroadcast(new Intent(A + action));
        ShadowLooper.idleMainLooper();
        // Takes one intent from the started-service queue, or null when the broadcast started
        // nothing.
        return app.getNextStartedService();
    }

    @Test
    public void actionsStartOrStopTheAccessibilityService() {
        // Boot, restart and wakeup all start the accessibility service without the real-time
        // extra; the assertion message names the action that failed.
        for (String action : new String[]{"BOOT_COMPLETED", "ACTION_RESTART_SERVICE_DOUBLE_TAP",
                "ACTION_WAKEUP_SERVICE_REAL_TIME_DOUBLE_TAP"}) {
            Intent started = send(action);
            assertEquals(action, DoubleTapAccessibilityService.class.getName(), started.getComponent().getClassName());
            assertFalse(started.hasExtra("extraRealTimeService"));
        }
        // One of these actions also records disableSleepTimeByUser.
        assertTrue(TestSupport.prefs().getBoolean("disableSleepTimeByUser", false));
        // Stop goes to the same service with extraRealTimeService set to true, which the service
        // tests show turns switchEnable off and stops the service.
        Intent stop = send("ACTION_STOP_SERVICE_DOUBLE_TAP");
        assertEquals(DoubleTapAccessibilityService.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("extraRealTimeService", false));
    }

    @Test
    public void miuiUsesTheWallpaperService() {
        // With this manufacturer set through ShadowBuild, the same actions go to the wallpaper
        // service instead.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals(MyWallpaperService.class.getName(), send("BOOT_COMPLETED").getComponent().getClassName());
        Intent stop = send("ACTION_STOP_SERVICE_DOUBLE_TAP");
        assertEquals(MyWallpaperService.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("extraRealTimeService", false));
    }

    @Test
    public void switchOffOrSleepShutdownStartsNothing() {
        TestSupport.prefs("switchEnable", false);
        assertNull(send("BOOT_COMPLETED"));
        assertNull(send("ACTION_WAKEUP_SERVICE_REAL_TIME_DOUBLE_TAP"));
        // Sleep time together with shutdownBySleep blocks the wakeup action even while
        // switchEnable is on.
        TestSupport.prefs("switchEnable", true, "sleepTimeEnable", true, "shutdownBySleep", true);
        assertNull(send("ACTION_WAKEUP_SERVICE_REAL_TIME_DOUBLE_TAP"));
    }
}
