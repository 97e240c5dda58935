/*
 * Tests of the floating button that DoubleTapAccessibilityService adds when showFloatingButton is
 * on. setUp grants overlay and usage access, makes the admin active and creates the service. views
 * lists the windows added through the shadow window manager, and touch and tap send events with
 * explicit down and event times to the first one, so tests control the tap timing. A single tap
 * acts after 400 ms of looper time: it opens the clear view or locks the device. Two quick taps go
 * home, a held press opens recents, and EXTRA_SHOW_FLOATING removes or re-adds the button.
 */
package com.solteno.floating;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.solteno.TestSupport;
import com.solteno.activity.ClearViewActivity;
import com.solteno.service.DoubleTapAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {
    private SharedPreferences prefs;
    private DoubleTapAccessibilityService service;

    @Before
    public void setUp() {
        prefs = TestSupport.prefs("showFloatingButton", true);
        TestSupport.grantPermissions();
        TestSupport.activeAdmin();
        service = Robolectric.buildService(DoubleTapAccessibilityService.class).create().get();
    }

    private List<View> views() {
        // The service's window manager is a Robolectric shadow, and its getViews lists every view
        // the service has added.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void touch(int action, long down, long at) {
        // Events land at x 10, y 10 on the first added window, so the button must be at index 0;
        // an empty list throws.
        views().get(0).dispatchTouchEvent(MotionEvent.obtain(down, at, action, 10, 10, 0));
    }

    private void tap(long t) {
        touch(MotionEvent.ACTION_DOWN, t, t);
        // The UP comes 50 ms after the DOWN, a short tap rather than a press.
        touch(MotionEvent.ACTION_UP, t, t + 50);
    }

    @Test
    public void singleTapShowsClearViewOrLocks() {
        prefs.edit().putBoolean("showClearView", true).commit();
        // Times far above zero put each tap well clear of the starting last-tap time, and the 1000
        // ms gap before the next tap keeps the two as separate single taps.
        tap(5000);
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        assertEquals(ClearViewActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putBoolean("showClearView", false).commit();
        tap(6000);
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        // The shadow keyguard reporting the device locked shows that the lock path ran through the
        // active admin.
        assertTrue(service.getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void doubleTapGoesHomeAndLongPressOpensRecents() {
        tap(5000);
        // A DOWN 100 ms after the first tap's DOWN makes a double tap, which goes home.
        tap(5100);
        // A DOWN with no UP, followed by 1000 ms of looper time, counts as a long press, which
        // opens recents.
        touch(MotionEvent.ACTION_DOWN, 7000, 7000);
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        // The list must hold exactly home and then recents, so any extra global action from the
        // earlier taps fails the test.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void extraShowFloatingRemovesAndAddsIt() {
        assertTrue(views().get(0) instanceof FloatingButton);
        // Flags 0 and start id 1; false removes the button's window entirely, and true adds a new
        // FloatingButton as the first view.
        service.onStartCommand(new Intent().putExtra("EXTRA_SHOW_FLOATING", false), 0, 1);
        assertTrue(views().isEmpty());
        service.onStartCommand(new Intent().putExtra("EXTRA_SHOW_FLOATING", true), 0, 1);
        assertTrue(views().get(0) instanceof FloatingButton);
    }
}
