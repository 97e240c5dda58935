/*
 * Tests for the screen-off shortcut and the clear view. shortcut only creates
 * TurnOffScreenActivity, checks that it finishes at once and returns what it started. That is the
 * clear view when showClearView is on, nothing when an active admin lets it lock, and otherwise
 * the main screen with the intro hidden. The clear-view tests set system brightness and timeout
 * values and check that the activity lowers them. They also check that it finishes once the power
 * manager reports non-interactive, restores the values on pause and closes on a swipe longer than
 * half the screen width.
 */
package com.solteno.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;

import com.solteno.TestSupport;
import com.solteno.doubletapscreenoff.MainActivity;
import com.solteno.doubletapscreenoff.MainActivityMiUi;
import com.solteno.doubletapscreenoff.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TurnOffAndClearViewTest {
    private Context app;

    @Before
    public void setUp() {
        // Gives each test a reset preferences holder and an advanced clock; tests then write their
        // own keys on top.
        TestSupport.prefs();
        app = TestSupport.app();
    }

    private Intent shortcut() {
        // Only create runs, since the activity is expected to decide, launch and finish there; a
        // null result means it started nothing.
        Activity a = Robolectric.buildActivity(TurnOffScreenActivity.class).create().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    private void put(String key, int value) {
        Settings.System.putInt(app.getContentResolver(), key, value);
    }

    private int system(String key) throws Exception {
        return Settings.System.getInt(app.getContentResolver(), key);
    }

    @Test
    public void shortcutShowsClearViewOrLocks() {
        TestSupport.prefs("showClearView", true);
        assertEquals(ClearViewActivity.class.getName(), shortcut().getComponent().getClassName());
        // The second prefs call overwrites showClearView within the same test, and the admin made
        // active here is what lets the lock path run.
        TestSupport.prefs("showClearView", false);
        TestSupport.activeAdmin();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(keyguard.isKeyguardLocked());
        // No activity is started in this case; the shadow keyguard turning locked is the only sign
        // that the device was locked.
        assertNull(shortcut());
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void shortcutWithoutAdminOpensMainScreen() {
        // No admin is active here, so the shortcut falls back to MainActivity with hideLayoutIntro
        // set.
        Intent main = shortcut();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("hideLayoutIntro", false));
        // With this manufacturer string set, the same fallback targets MainActivityMiUi instead.
        ShadowBuild.setManufacturer("Xiaomi");
        main = shortcut();
        assertEquals(MainActivityMiUi.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("hideLayoutIntro", false));
    }

    @Test
    public void clearViewDimsClosesWhenScreenOffAndRestores() throws Exception {
        // Starting values the activity must restore later: automatic brightness mode (1), level
        // 120 and a 60 s timeout.
        put(Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        put(Settings.System.SCREEN_BRIGHTNESS, 120);
        put(Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        ActivityController<ClearViewActivity> c = Robolectric.buildActivity(ClearViewActivity.class).setup();
        // Right after setup the clear view has written brightness 10 and a 3 s timeout into system
        // settings.
        assertEquals(10, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(3000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        // Four seconds pass with the screen still interactive and the activity stays open, so
        // closing depends on the power state and not on elapsed time alone.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(c.get().isFinishing());
        // Once isInteractive reports false, one more second of looper time is enough for the
        // activity to notice and finish.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(c.get().isFinishing());
        // The original values come back on pause, not on finishing, so pause must run before the
        // checks.
        c.pause();
        assertEquals(120, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void swipeFurtherThanHalfTheWidthCloses() {
        assertHalfWidthSwipeCloses(Robolectric.buildActivity(ClearViewActivity.class).setup().get());
    }

    /** A swipe of half the width keeps the clear view; one pixel more closes it. */
    public static void assertHalfWidthSwipeCloses(Activity a) {
        // Integer half of the width: on a 320 px screen half is 160, so a 160 px swipe keeps the
        // view open and 161 closes it, meaning the threshold is strictly greater than half.
        int half = a.getResources().getDisplayMetrics().widthPixels / 2;
        swipe(a, half);
        assertFalse(a.isFinishing());
        swipe(a, half + 1);
        assertTrue(a.isFinishing());
    }

    private static void swipe(Activity a, int dx) {
        android.view.View v = a.findViewById(R.id.ripple_layout);
        // The gesture is a bare DOWN at x 0 and an UP at x dx, both at y 10 and time 0, with no
        // MOVE events in between.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, 10, 0));
    }
}
