/*
 * Wraps the default SharedPreferences in static getters and setters keyed by name, so callers need
 * only a Context, and a boolean read never throws on a mistyped value. It also holds needShowAds,
 * a process-wide flag shared by the splash and main screens. It answers device and service checks
 * too: MIUI detection and the accessibility service's enabled state.
 */
package com.solteno.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.solteno.service.DoubleTapAccessibilityService;

/**
 * Static helpers over the app's default SharedPreferences, the same store the settings screens
 * and PreferencesProviderPro use, plus a few device checks.
 */
public final class AppPrefs {
    /**
     * Read and reset by MainActivity.onResume. The splash sets it false after its interstitial
     * closed, so the main screen skips one interstitial right after it.
     */
    public static boolean needShowAds = true;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * False when the key is missing or holds no boolean (the settings screens ask for every
     * changed key, text and list keys too).
     */
    public static boolean getBoolean(Context context, String key) {
        try {
            return prefs(context).getBoolean(key, false);
        } catch (ClassCastException notBoolean) {
            return false;
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background; the in-memory value is visible at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Null when the key is missing.
     */
    public static String getString(Context context, String key) {
        // A stored non-string value makes getString throw ClassCastException.
        return prefs(context).getString(key, null);
    }

    /**
     * The main switch (switchEnable): the app is on and its service should keep running.
     */
    public static boolean isEnabled(Context context) {
        return getBoolean(context, "switchEnable");
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Passed straight to the accessibility service's own check.
        return DoubleTapAccessibilityService.isAccessibilityServiceEnabled(context);
    }

    /**
     * Whether the phone runs MIUI: a Xiaomi maker, or a MIUI version in the system properties. On
     * MIUI the app works through its live wallpaper instead of the accessibility service.
     */
    public static boolean isMiui() {
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        try {
            // SystemProperties is not public API, so it is reached by reflection; get is a static
            // method, hence the null receiver.
            Object version = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            // An empty or null property means the device is not MIUI.
            return version != null && !version.toString().isEmpty();
        } catch (Throwable ignored) {
            // Any reflection failure reads as not MIUI.
            return false;
        }
    }

    /**
     * Nothing in the app locks the main switch, so it is always unlocked.
     */
    public static boolean isSwitchLocked() {
        return false;
    }
}
