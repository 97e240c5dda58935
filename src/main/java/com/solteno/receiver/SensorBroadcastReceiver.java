/*
 * Handles four action strings and reads the default shared preferences afresh on each broadcast.
 * Boot starts the service only when switchEnable is on. The restart action first records
 * disableSleepTimeByUser as true and then starts the service regardless of switchEnable. The
 * wakeup action starts it only when switchEnable is on, neither service class is running and the
 * sleep-time shutdown is not in effect. The stop action sends a start intent carrying
 * extraRealTimeService set to true instead of calling stopService.
 */
package com.solteno.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solteno.util.AppPrefs;
import com.solteno.service.DoubleTapAccessibilityService;
import com.solteno.service.MyWallpaperService;

/**
 * Starts or stops the double-tap service for boot and for the app's restart, wakeup and stop
 * actions; AppPrefs.isMiui() chooses which service class is used each time.
 */
public class SensorBroadcastReceiver extends BroadcastReceiver {

    /**
     * Assigned at the start of every onReceive, and getBooleanPreference reads it, so that helper
     * must not run before onReceive.
     */
    private SharedPreferences preferences;

    /**
     * Compares class names against at most 100 running services reported by ActivityManager. A
     * null context, a missing ActivityManager or no match all yield false.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
                    if (service != null && serviceClass.getName().equals(service.service.getClassName()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for a missing key and for any exception, for instance a ClassCastException
     * when the key holds a non-boolean value.
     */
    private boolean getBooleanPreference(String key) {
        boolean value = false;
        try {
            value = this.preferences.getBoolean(key, false);
            new StringBuilder("Value getBoolPreferences ").append(key).append(" = ").append(value);
        } catch (Throwable e) {
            value = false;
        }
        return value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
                    if (getBooleanPreference("switchEnable")) {
                        if (AppPrefs.isMiui()) {
                            context.startService(new Intent(context, MyWallpaperService.class));
                        } else {
                            context.startService(new Intent(context, DoubleTapAccessibilityService.class));
                        }
                    }
                } else if ("android.intent.action.ACTION_RESTART_SERVICE_DOUBLE_TAP".equals(action)) {
                    // The flag is written before the service is started.
                    try {
                        new StringBuilder("setBooleanPreferences key = ").append("disableSleepTimeByUser").append(", value = true");
                        SharedPreferences.Editor editor = this.preferences.edit();
                        editor.putBoolean("disableSleepTimeByUser", true);
                        // apply updates the in-memory value at once and writes to disk in the
                        // background, without reporting a failure.
                        editor.apply();
                    } catch (Throwable e) {
                        new StringBuilder("setBooleanPreferences: ").append(e.getMessage());
                    }
                    if (AppPrefs.isMiui()) {
                        context.startService(new Intent(context, MyWallpaperService.class));
                    } else {
                        context.startService(new Intent(context, DoubleTapAccessibilityService.class));
                    }
                } else if ("android.intent.action.ACTION_WAKEUP_SERVICE_REAL_TIME_DOUBLE_TAP".equals(action)) {
                    // Continues when the switch is on and neither service class is found running.
                    if (getBooleanPreference("switchEnable") && (!isServiceRunning(context, DoubleTapAccessibilityService.class) && !isServiceRunning(context, MyWallpaperService.class))) {
                        // For example, sleepTimeEnable true and shutdownBySleep true evaluate to
                        // false || false, so nothing starts; if either is false, the service
                        // starts. startService can throw when the app is not allowed to start a
                        // background service, and this catch absorbs that.
                        try {
                            // Stay stopped while the sleep-time shutdown is active
                            if (!getBooleanPreference("sleepTimeEnable") || !getBooleanPreference("shutdownBySleep")) {
                                if (AppPrefs.isMiui()) {
                                    context.startService(new Intent(context, MyWallpaperService.class));
                                } else {
                                    context.startService(new Intent(context, DoubleTapAccessibilityService.class));
                                }
                            }
                        } catch (Throwable e2) {
                            e2.printStackTrace();
                        }
                    }
                } else if ("android.intent.action.ACTION_STOP_SERVICE_DOUBLE_TAP".equals(action)) {
                    // The stop request travels through startService with extraRealTimeService set
                    // to true. What happens next is decided where the service handles its start
                    // intent.
                    if (AppPrefs.isMiui()) {
                        Intent stopIntent = new Intent(context, MyWallpaperService.class);
                        stopIntent.putExtra("extraRealTimeService", true);
                        context.startService(stopIntent);
                    } else {
                        Intent stopIntent = new Intent(context, DoubleTapAccessibilityService.class);
                        stopIntent.putExtra("extraRealTimeService", true);
                        context.startService(stopIntent);
                    }
                }
            }
        }
    }
}
