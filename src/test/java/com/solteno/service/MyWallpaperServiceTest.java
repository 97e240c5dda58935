/*
 * Checks the wallpaper service's engine: touch events passed to onTouchEvent are paired by down
 * time like the accessibility overlay's taps, and a pair within 230 ms locks the keyguard or opens
 * the clear view. setUp enables the switch and the double-tap preference, makes the app a device
 * admin, and creates the service and one engine that each test uses. Start commands go through the
 * controller with increasing start ids to check the foreground notification and the self-stop.
 */
package com.solteno.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.solteno.TestSupport;
import com.solteno.activity.ClearViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {

    private SharedPreferences prefs;
    private ServiceController<MyWallpaperService> controller;
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        prefs = TestSupport.prefs("switchEnable", true, "doubleTapTurnOff", true);
        TestSupport.activeAdmin();
        controller = Robolectric.buildService(MyWallpaperService.class).create();
        engine = controller.get().onCreateEngine();
    }

    private void tap(long downTime) {
        // Touches land at 100,100; only the down time matters for the pairing.
        engine.onTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    private boolean locked() {
        return ((KeyguardManager) TestSupport.app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void doubleTapLocksOrShowsTheClearView() {
        // 200 ms apart is inside the window, so this pair locks.
        tap(10_000);
        tap(10_200);
        assertTrue(locked());

        // The second pair starts 10 s after the first, so it cannot pair with an earlier tap, and
        // with showClearView on it starts ClearViewActivity from the app.
        prefs.edit().putBoolean("showClearView", true).commit();
        tap(20_000);
        tap(20_100);
        assertEquals(ClearViewActivity.class.getName(),
                shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyASecondTapWithin230msCounts() {
        // A single tap never locks; 10_231 is 231 ms late and starts a new pair, which 10_461
        // completes 230 ms later.
        tap(10_000);
        assertFalse(locked());
        tap(10_231);
        assertFalse(locked());
        tap(10_461);
        assertTrue(locked());
    }

    @Test
    public void extrasShowOrHideTheNotificationAndStop() {
        ShadowService service = shadowOf(controller.get());
        // extraStopEverything set to true keeps the service in the foreground with its
        // notification.
        controller.withIntent(new Intent().putExtra("extraStopEverything", true)).startCommand(0, 1);
        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isForegroundStopped());

        // Hiding the notification takes the service out of the foreground.
        controller.withIntent(new Intent().putExtra("extraHideNotification", true)).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());

        // The real-time extra switches the feature off and stops the service.
        controller.withIntent(new Intent().putExtra("extraRealTimeService", true)).startCommand(0, 3);
        assertFalse(prefs.getBoolean("switchEnable", true));
        assertTrue(service.isStoppedBySelf());
    }
}
