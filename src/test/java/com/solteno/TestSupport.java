/*
 * Static helpers the tests call in setUp or before building a component. prefs drops the cached
 * MultiProcessPreferencesHolder instance, moves the shadow clock forward and writes the given
 * boolean settings into the default shared preferences. grantPermissions, activeAdmin and
 * enableAccessibility change the shadowed system state that the app's enable switch, lock path and
 * accessibility checks read.
 */
package com.solteno;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.solteno.multiprocesspreferences.MultiProcessPreferencesHolder;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.service.DoubleTapAccessibilityService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the tests: the app's settings store, the permissions the jobs ask for, and a
 * clock well past zero (taps compare against a last tap time that starts at 0).
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh settings store for this test; the holder keeps one provider client per process. */
    public static SharedPreferences prefs(Object... keyValues) {
        try {
            // Nulls the holder's private static instance field so no instance carries over from an
            // earlier test; if the field is renamed, the reflection fails and the test stops with
            // an AssertionError.
            Field instance = MultiProcessPreferencesHolder.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Each call adds another ten seconds, so calling prefs twice in one test keeps the clock
        // increasing rather than resetting it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        SharedPreferences.Editor editor = prefs.edit();
        // Arguments alternate key and value, so prefs("showClearView", true) writes one boolean.
        // An odd count throws ArrayIndexOutOfBoundsException, and a non-String key or non-Boolean
        // value throws ClassCastException. Keys written earlier in the same test are not cleared.
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
        }
        // commit writes synchronously, so the values are in place before the caller builds an
        // activity or service.
        editor.commit();
        return prefs;
    }

    /** Usage access and the overlay permission, which the enable switch and the taps ask for. */
    public static void grantPermissions() {
        Context context = app();
        // Marks the usage-stats app op as allowed for this process's uid and the app's own package
        // name.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Makes TurnOffReceiver an active device admin, so lockNow may run. */
    public static DevicePolicyManager activeAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Registers TurnOffReceiver in the app package as the active admin on the shadow; the
        // manager is returned so a test can use or inspect it.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app(), TurnOffReceiver.class));
        return dpm;
    }

    /** Turns DoubleTapAccessibilityService on in the system's accessibility settings. */
    public static void enableAccessibility() {
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The enabled-services entry uses the package/class form with the service's canonical
        // class name.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/" + DoubleTapAccessibilityService.class.getCanonicalName());
    }
}
