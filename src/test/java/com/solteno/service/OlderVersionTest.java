/*
 * Robolectric tests for the service that puts a touch overlay on screen, the receiver that starts
 * and stops it, and the clear-view screens, all run with switchEnable stored as true by setUp. The
 * service tests build DoubleTabService, take its single overlay view from the shadow window
 * manager and feed it raw down events through tap, or destroy it and read the broadcasts the
 * application sent. The receiver test calls onReceive directly and reads the started and stopped
 * services from the application shadow. The clear-view tests idle the main looper for set times
 * and then check whether the activity is finishing.
 */
package com.solteno.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solteno.TestSupport;
import com.solteno.customui.ClearViewActivity;
import com.solteno.doubletapscreenoff.TurnOffScreenActivity;
import com.solteno.receiver.DoubleTapReceiverAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.solteno.activity.TurnOffAndClearViewTest.assertHalfWidthSwipeCloses;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {
    private android.app.Application app;

    @Before
    public void setUp() {
        TestSupport.prefs("switchEnable", true);
        app = TestSupport.app();
    }

    @Test
    public void overlayLocksOnDoubleTapAtHome() {
        TestSupport.activeAdmin();
        // The launcher is both the top task and the package that answers the HOME intent, so the
        // app in front is the home app.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.launcher", "Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        DoubleTabService service = Robolectric.buildService(DoubleTabService.class).create().get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, views.size());
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Taps at t, t+231 and t+461 are 231 and 230 ms apart; the screen must stay unlocked after
        // the second tap and lock after the third.
        long t = SystemClock.uptimeMillis();
        tap(views.get(0), t);
        tap(views.get(0), t + 231);
        assertFalse(keyguard.isKeyguardLocked());
        tap(views.get(0), t + 461);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void destroyWhileEnabledRemovesOverlayAndAsksForRestart() {
        ServiceController<DoubleTabService> controller = Robolectric.buildService(DoubleTabService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        // Destroyed while switchEnable is true, the service must drop its overlay and send the
        // restart action as its first broadcast.
        controller.destroy();
        assertTrue(windows.getViews().isEmpty());
        assertEquals("android.intent.action.ACTION_RESTART_SERVICE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /**
     * Only ACTION_DOWN at (0, 0) is sent, with down time and event time both set to time.
     */
    private static void tap(View v, long time) {
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void receiverStartsOnBootAndStopClearsSwitch() {
        DoubleTapReceiverAction receiver = new DoubleTapReceiverAction();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(DoubleTabService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        receiver.onReceive(app, new Intent("android.intent.action.ACTION_STOP_SERVICE"));
        // getBoolean falls back to true here, so this passes only if false was stored.
        assertFalse(TestSupport.prefs().getBoolean("switchEnable", true));
        assertEquals(DoubleTabService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shortcutOpensClearViewThatClosesWhenScreenOff() {
        TestSupport.prefs("showClearView", true);
        Intent show = shadowOf(Robolectric.buildActivity(TurnOffScreenActivity.class).create().get()).getNextStartedActivity();
        assertEquals(ClearViewActivity.class.getName(), show.getComponent().getClassName());
        ClearViewActivity a = Robolectric.buildActivity(ClearViewActivity.class, show).setup().get();
        // Four seconds with the screen interactive must leave the activity open; once the
        // PowerManager reports non-interactive, one more second must finish it.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(a.isFinishing());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }

    @Test
    public void clearViewSwipeFurtherThanHalfTheWidthCloses() {
        assertHalfWidthSwipeCloses(Robolectric.buildActivity(ClearViewActivity.class).setup().get());
    }
}
