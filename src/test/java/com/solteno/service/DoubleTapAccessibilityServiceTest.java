/*
 * Exercises the accessibility service's double-tap lock: touches go straight to the overlay view
 * the service adds to the window manager, and locking is read from the keyguard after idling the
 * main looper. setUp turns doubleTapTurnOff on, grants permissions, makes the app a device admin
 * and fakes usage stats so that the home package is the most recently used app. Tests then change
 * preferences, running services, keyguard state or start-command extras around start. They check
 * locking, the clear view, the notification and the overlay's lifetime.
 */
package com.solteno.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.solteno.TestSupport;
import com.solteno.activity.ClearViewActivity;
import com.solteno.receiver.SensorBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoubleTapAccessibilityServiceTest {
    private SharedPreferences prefs;
    private Context app;
    private KeyguardManager km;
    private DoubleTapAccessibilityService service;

    @Before
    public void setUp() {
        // doubleTapTurnOff is the base state every test relies on for the overlay to exist.
        prefs = TestSupport.prefs("doubleTapTurnOff", true);
        TestSupport.grantPermissions();
        TestSupport.activeAdmin();
        app = TestSupport.app();
        km = app.getSystemService(KeyguardManager.class);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.home";
        // Registers com.home as the home activity, so usage stats can be matched against it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // com.other was used 1000 ms ago and com.home 10 ms ago, so the home package is the latest
        // app in use.
        use("com.other", 1000);
        use("com.home", 10);
    }

    /**
     * Adds a daily usage record for pkg covering the last 5000 ms, with its last use ago ms before
     * now; a smaller ago makes that package the more recent one.
     */
    private void use(String pkg, long ago) {
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 5000)
                        .setLastTimeStamp(now).setLastTimeUsed(now - ago).build());
    }

    private void start() {
        service = Robolectric.buildService(DoubleTapAccessibilityService.class).create().get();
    }

    private List<View> views() {
        // The views the service added to its window manager: the touch overlay first, then the
        // floating button when it is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void tap(long t) {
        // t serves as both the down time and the event time, so it alone sets the spacing between
        // taps.
        views().get(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private boolean locked() {
        // Idling 100 ms lets any delayed lock or cancellation run before the keyguard is read.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        return km.isDeviceLocked();
    }

    @Test
    public void doubleTapOnHomeScreenWithin230MsLocks() {
        start();
        // 5231 is 231 ms after 5000, one past the 230 ms window, so nothing locks; 5461 is 230 ms
        // after 5231 and locks, so the window includes 230.
        tap(5000);
        tap(5231);
        assertFalse(locked());
        tap(5461);
        assertTrue(locked());
    }

    @Test
    public void doubleTapShowsClearView() {
        // With showClearView on, a double tap opens ClearViewActivity instead of locking.
        prefs.edit().putBoolean("showClearView", true).commit();
        start();
        tap(5000);
        tap(5100);
        assertFalse(locked());
        assertEquals(ClearViewActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatHeadsAndSecureKeyguardBlock() {
        prefs.edit().putBoolean("exceptMessengerApps", true).commit();
        ActivityManager.RunningServiceInfo chat = new ActivityManager.RunningServiceInfo();
        chat.service = new ComponentName("com.facebook.orca", "com.facebook.chatheads.service.ChatHeadService");
        // A running chat-head service blocks the lock while exceptMessengerApps is on.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(chat));
        start();
        tap(5000);
        tap(5100);
        assertFalse(locked());
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());
        // With no chat head running, a locked secure keyguard still blocks the lock; the tap at
        // 5200 pairs with the one at 5100.
        shadowOf(km).setKeyguardLocked(true);
        shadowOf(km).setIsKeyguardSecure(true);
        tap(5200);
        assertFalse(locked());
    }

    @Test
    public void offHomeScreenOnlyUnsecuredKeyguardLocks() {
        // Marking com.other as used 1 ms ago makes it more recent than the home package, so the
        // taps count as off the home screen.
        use("com.other", 1);
        start();
        tap(5000);
        tap(5100);
        assertFalse(locked());
        // Off the home screen, only a locked keyguard that is not secure lets the pair at 5100 and
        // 5200 lock.
        shadowOf(km).setKeyguardLocked(true);
        tap(5200);
        assertTrue(locked());
    }

    @Test
    public void typingCancelsLockAndLauncherClickPairLocks() {
        start();
        tap(5000);
        tap(5100);
        // A text change after the pair cancels the pending lock before the 100 ms idle can run it.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED));
        assertFalse(locked());
        // Two launcher clicks 230 ms apart, reported as accessibility events, count as a double
        // tap too.
        click(6000);
        click(6230);
        assertTrue(locked());
    }

    @Test
    public void destroyWhileEnabledRemovesOverlayAndButtonAndAsksForRestart() {
        // With the floating button on, the service adds two views.
        prefs.edit().putBoolean("showFloatingButton", true).commit();
        ServiceController<DoubleTapAccessibilityService> controller =
                Robolectric.buildService(DoubleTapAccessibilityService.class).create();
        service = controller.get();
        assertEquals(2, views().size());
        // Destroying the service while it is enabled removes both views and broadcasts the restart
        // action, which the receiver answers by starting the service again.
        controller.destroy();
        assertTrue(views().isEmpty());
        assertEquals("android.intent.action.ACTION_RESTART_SERVICE_DOUBLE_TAP",
                shadowOf((android.app.Application) app).getBroadcastIntents().get(0).getAction());
    }

    private void click(long t) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        // The package must be the home package, and the event time sets the spacing of the pair,
        // as it does for touches.
        e.setPackageName("com.home");
        e.setEventTime(t);
        service.onAccessibilityEvent(e);
    }

    @Test
    public void notificationStopsAndExtrasHideIt() {
        start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The first notification action carries the stop action addressed to the receiver.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("android.intent.action.ACTION_STOP_SERVICE_DOUBLE_TAP", stop.getAction());
        assertEquals(SensorBroadcastReceiver.class.getName(), stop.getComponent().getClassName());
        // Accessibility is enabled before the hide extras are sent; 6868 is the notification id
        // looked up in the notification manager.
        TestSupport.enableAccessibility();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        command("extraHideNotification", true);
        assertNull(shadowOf(nm).getNotification(6868));
        command("extraHideNotification", false);
        assertNotNull(shadowOf(nm).getNotification(6868));
    }

    private void command(String extra, boolean value) {
        // Calls onStartCommand directly with flags 0 and start id 1, without going through a
        // controller.
        service.onStartCommand(new Intent().putExtra(extra, value), 0, 1);
    }

    @Test
    public void extrasRemoveAndRestoreOverlayAndStopService() {
        start();
        // EXTRA_DOUBLE_TAP_TURN_OFF false removes the overlay and true adds it back;
        // extraStopEverything acts the same way, false removing and true restoring.
        command("EXTRA_DOUBLE_TAP_TURN_OFF", false);
        assertTrue(views().isEmpty());
        command("EXTRA_DOUBLE_TAP_TURN_OFF", true);
        assertEquals(1, views().size());
        command("extraStopEverything", false);
        assertTrue(views().isEmpty());
        command("extraStopEverything", true);
        assertEquals(1, views().size());
        // extraRealTimeService turns switchEnable off, and the service stops itself.
        command("extraRealTimeService", true);
        assertFalse(prefs.getBoolean("switchEnable", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
