/*
 * Runs an accessibility service that locks the screen through device administration, or opens
 * ClearViewActivity, when the user double-taps on the home screen or uses a floating button. Two
 * detectors feed the same locking path: a 1x1 overlay window whose touch listener compares tap
 * down times, and onAccessibilityEvent, which compares click times inside the home screen package.
 * Both detectors post shared Runnables on one Handler. Accessibility events also set isTyping, and
 * an event that looks like typing cancels any pending lock or clear-view task. Lifecycle callbacks
 * and onStartCommand extras add or remove the overlay, floating button and ongoing notification
 * according to flags in ObservablePreferences, and teardown callbacks send a restart broadcast
 * while switchEnable is on.
 */
package com.solteno.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solteno.activity.ClearViewActivity;
import com.solteno.doubletapscreenoff.MainActivity;
import com.solteno.doubletapscreenoff.R;
import com.solteno.floating.FloatingButton;
import com.solteno.intro.SplashActivity;
import com.solteno.multiprocesspreferences.MultiProcessPreferencesHolder;
import com.solteno.multiprocesspreferences.ObservablePreferences;
import com.solteno.receiver.SensorBroadcastReceiver;
import com.solteno.receiver.TurnOffReceiver;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Registered as a preferences listener in onCreate and unregistered in stopServiceResources. The
 * Handler is built at field initialization, so its posted tasks run on the thread that constructs
 * the service, the same thread that delivers the service callbacks that read and write the tap
 * timestamps and isTyping.
 */
public class DoubleTapAccessibilityService extends AccessibilityService
        implements ObservablePreferences.ChangeListener {
    private static String TAG = "DoubleTapAccessibility";
    /**
     * One Toast is made in onCreate and reused by showToast, so a new message replaces the text of
     * the current toast rather than stacking a second one.
     */
    private Toast toast;
    /**
     * Set by onAccessibilityEvent for events that look like text input; turnOffScreenNow and
     * showClearView do nothing while it is true.
     */
    private boolean isTyping = false;
    /**
     * Down time of the first tap of a pair seen by the overlay listener. It is kept apart from
     * lastEventTime so the two detectors never pair each other's taps.
     */
    private long lastTapTime = 0;
    private long lastEventTime = 0;
    /**
     * Milliseconds within which a second tap counts as a double tap, used by both detectors.
     * Example: taps at 1000 and 1180 give 180 <= 230, a double tap; taps at 1000 and 1300 give
     * 300, so 1300 becomes the new first tap.
     */
    private int doubleTapInterval = 230;
    /**
     * Guards enableDoubleTapTurnOff so the overlay view is added only once;
     * disableDoubleTapTurnOff clears it.
     */
    private boolean overlayEnabled = false;
    /**
     * The 1x1 overlay view that receives touches. It is created once in onCreate and then added to
     * and removed from windowManager as often as the feature is switched.
     */
    private LinearLayout overlayLayout;
    private ObservablePreferences preferences;
    private ComponentName adminComponent;
    private FloatingButton floatingButton;
    private DevicePolicyManager devicePolicyManager;
    private KeyguardManager keyguardManager;
    private PackageManager packageManager;
    private ActivityManager activityManager;
    private WindowManager windowManager;
    private Context appContext;
    private Handler handler = new Handler();
    /**
     * The tasks are held as fields so removeCallbacks can cancel a pending lock or clear view by
     * reference.
     */
    private Runnable turnOffScreenTask = new Runnable() {
        @Override
        public void run() {
            turnOffScreenNow();
        }
    };
    private Runnable showClearViewTask = new Runnable() {
        @Override
        public void run() {
            showClearView();
        }
    };

    /**
     * With hideNotification true and the service listed as enabled in settings, cancels
     * notification 6868. Otherwise builds an ongoing notification whose body opens SplashActivity
     * and whose stop action broadcasts to SensorBroadcastReceiver. When the service is not yet
     * enabled, even a hide request shows the notification. Any failure while building it is logged
     * and dropped.
     */
    private void updateNotification(boolean hideNotification) {
        if (hideNotification && isAccessibilityServiceEnabled(appContext)) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(6868);
        } else {
            try {
                // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
                // replaces any existing task of the app.
                Intent intentSplashActivity = new Intent(this, SplashActivity.class);
                intentSplashActivity.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntentSplashActivity = PendingIntent.getActivity(this,
                        66666666, intentSplashActivity, 0);
                Intent intentStopService;
                intentStopService = new Intent(this, SensorBroadcastReceiver.class);
                intentStopService.setAction("android.intent.action.ACTION_STOP_SERVICE_DOUBLE_TAP");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // FLAG_RECEIVER_FOREGROUND, available from SDK 16, lets the stop broadcast be
                    // delivered at foreground priority.
                    intentStopService.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                }
                PendingIntent pendingIntentStopService = PendingIntent.getBroadcast(this,
                        6868, intentStopService, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = null;
                // The three branches build the same notification. mPriority is set only from SDK
                // 16, and mVisibility only from SDK 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NotificationCompat.Builder notificationLargeBuilderT =
                            new android.support.v7.app.NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
                    notificationLargeBuilderT.mPriority = Notification.PRIORITY_MIN;
                    notificationLargeBuilderT.setDefaults(Notification.DEFAULT_VIBRATE);
                    NotificationCompat.Builder notificationLargeBuilder = notificationLargeBuilderT.setOngoing(true);
                    notificationLargeBuilder.mVisibility = Notification.VISIBILITY_PUBLIC;
                    NotificationCompat.Builder notificationBuilder = notificationLargeBuilder.setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.stop_application_sub))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    notificationBuilder.mContentIntent = pendingIntentSplashActivity;
                    notification = notificationBuilder.addAction(getString(R.string.stop), pendingIntentStopService).build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    NotificationCompat.Builder notificationLargeBuilderT =
                            new android.support.v7.app.NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
                    notificationLargeBuilderT.mPriority = Notification.PRIORITY_MIN;
                    notificationLargeBuilderT.setDefaults(Notification.DEFAULT_VIBRATE);
                    NotificationCompat.Builder notificationLargeBuilder = notificationLargeBuilderT.setOngoing(true)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.stop_application_sub))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    notificationLargeBuilder.mContentIntent = pendingIntentSplashActivity;
                    notification = notificationLargeBuilder.addAction(getString(R.string.stop), pendingIntentStopService).build();
                } else {
                    NotificationCompat.Builder notificationLargeBuilderT =
                            new android.support.v7.app.NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
                    notificationLargeBuilderT.setDefaults(Notification.DEFAULT_VIBRATE);
                    NotificationCompat.Builder notificationLargeBuilder = notificationLargeBuilderT.setOngoing(true)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.stop_application_sub))
                            .setSmallIcon(android.R.drawable.ic_lock_power_off);
                    notificationLargeBuilder.mContentIntent = pendingIntentSplashActivity;
                    notification = notificationLargeBuilder.addAction(getString(R.string.stop), pendingIntentStopService).build();
                }
                if (notification != null) {
                    // Once the service is enabled, a plain notify is used. Otherwise
                    // startForeground both posts the notification and raises the service to
                    // foreground status. Both use id 6868, the same id the cancel branch removes,
                    // so each call replaces or clears one entry.
                    if (isAccessibilityServiceEnabled(appContext)) {
                        NotificationManager nm =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.notify(6868, notification);
                    } else {
                        startForeground(6868, notification);
                    }
                }
            } catch (Throwable ex) {
                Log.e(TAG, "" + ex.getMessage());
            }
        }
    }

    /**
     * Reads the secure settings. It builds the id as package name, slash and canonical class name,
     * and requires ACCESSIBILITY_ENABLED to be 1. It then splits ENABLED_ACCESSIBILITY_SERVICES on
     * ':' and compares each entry ignoring case. Example:
     * 'a/b.X:pkg/com.solteno.service.DoubleTapAccessibilityService' matches on its second entry
     * when pkg is this package. A missing setting, a null list or any throw yields false.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        try {
            String service = context.getPackageName() + "/" +
                    DoubleTapAccessibilityService.class.getCanonicalName();
            int accessibilityEnabled = 0;
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                        context.getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED);
            } catch (Settings.SettingNotFoundException ex) {
                Log.e(TAG, "Error finding setting, default accessibility to not found: "
                        + ex.getMessage());
            }
            TextUtils.SimpleStringSplitter stringColonSplitter =
                    new TextUtils.SimpleStringSplitter(':');
            if (accessibilityEnabled == 1) {
                final String settingValue = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    stringColonSplitter.setString(settingValue);
                    while (stringColonSplitter.hasNext()) {
                        String accessibilityService = stringColonSplitter.next();
                        if (accessibilityService.equalsIgnoreCase(service)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "isAccessibilitySettingsOn: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Missing keys read as false, and so does a throw from the preferences store.
     */
    private boolean getBooleanPreference(String key) {
        boolean value = false;
        try {
            value = preferences.getBoolean(key, false);
            Log.v(TAG, "Value getBoolPreferences " + key + " = " + value);
        } catch (Throwable ignored) {
        }
        return value;
    }

    /**
     * Creates the floating button and wires its gestures. A single click locks the screen or opens
     * the clear view, depending on showClearView. A double click goes home, and a long press opens
     * recents. Any throw during setup is logged.
     */
    private void addFloatingButton() {
        try {
            // Destroying any existing button first keeps a single button on screen when this runs
            // again, for example on a repeated EXTRA_SHOW_FLOATING start.
            removeFloatingButton();
            int size = this.getResources().getDimensionPixelSize(R.dimen.icon_size);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    size, size,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            params.windowAnimations = R.style.FloatingAnimation;
            params.gravity = Gravity.TOP | Gravity.START;
            Log.d(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            // TYPE_TOAST is the default. On SDK 25 and up it becomes TYPE_SYSTEM_ALERT only with
            // overlay permission; without that permission MainActivity is opened and the button is
            // still added as TYPE_TOAST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (Settings.canDrawOverlays(appContext)) {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                } else {
                    openMainActivity();
                }
            }

            floatingButton = new FloatingButton(this);
            floatingButton.addToWindow(params);
            // The single click acts at once, unlike the overlay path, which posts its task with a
            // 100 ms delay.
            floatingButton.setOnFloatingSingleClickListener(new FloatingButton.OnSingleClickListener() {
                @Override
                public void onSingleClick() {
                    if (getBooleanPreference("showClearView")) {
                        showClearView();
                    } else {
                        turnOffScreenNow();
                    }
                }
            });
            floatingButton.setOnFloatingDoubleClickListener(new FloatingButton.OnDoubleClickListener() {
                @Override
                public void onDoubleClick() {
                    // performGlobalAction exists only from SDK 16, so older releases ignore this
                    // gesture.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                    }
                }
            });
            floatingButton.setOnFloatingLongPressListener(new FloatingButton.OnLongPressListener() {
                @Override
                public void onLongPress() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                    }
                }
            });
        } catch (Throwable ex) {
            Log.e(TAG, "addFloatingButton: " + ex.getMessage());
        }
    }

    /**
     * Writes false for the key whatever its current value. apply() persists asynchronously, and
     * failures are only logged.
     */
    private void clearBooleanPreference(String key) {
        try {
            Log.d(TAG, "setBooleanPreferences key = " + key + ", value = " + false);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putBoolean(key, false);
            prefsEditor.apply();
        } catch (Throwable ex) {
            Log.e(TAG, "" + ex.getMessage());
        }
    }

    /**
     * Any throw, including one from a button that was never created, is logged, so this can be
     * called in any state.
     */
    private void removeFloatingButton() {
        try {
            floatingButton.destroy();
        } catch (Throwable ex) {
            Log.e(TAG, "destroyFloatingButton: " + ex.getMessage());
        }
    }

    /**
     * Does nothing before onCreate has made the toast.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Adds the 1x1 transparent overlay and its touch listener unless overlayEnabled is already
     * set. FLAG_WATCH_OUTSIDE_TOUCH together with NOT_TOUCH_MODAL lets the listener see touches
     * that land outside the tiny window while those touches still reach the apps below.
     * SHOW_WHEN_LOCKED keeps the overlay present over the lock screen.
     */
    private void enableDoubleTapTurnOff() {
        if (!overlayEnabled)
            try {
                // The flag is set before addView, so a second call adds nothing while the view is
                // attached.
                overlayEnabled = true;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        1, 1,
                        WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSPARENT);
                params.gravity = Gravity.BOTTOM | Gravity.START;
                Log.d(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                // Same window-type rule as in addFloatingButton.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (Settings.canDrawOverlays(appContext)) {
                        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    } else {
                        openMainActivity();
                    }
                }
                if (windowManager != null && overlayLayout != null) {
                    windowManager.addView(overlayLayout, params);
                    overlayLayout.setOnTouchListener(new View.OnTouchListener() {
                        /** Handle on touch */
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            Log.d(TAG, "onTouch " + event);
                            // Compares the new down time with the stored first tap. Within 230 ms
                            // the tap is a double tap, and lastTapTime is left unchanged, so a
                            // third tap within 230 ms of the first also fires. Otherwise the tap
                            // becomes the new first tap.
                            if ((event.getDownTime() - lastTapTime) <= doubleTapInterval) {
                                if (getBooleanPreference("doubleTapTurnOff")) {
                                    Log.d(TAG, (event.getDownTime() - lastTapTime) + " turnOffScreenNow");
                                    Log.d(TAG, "isHomeScreen() = " + isHomeScreen());
                                    // When unlocked, the screen locks only on the home screen with
                                    // no matching chat-head service. When locked without security,
                                    // the lock is applied again. Below SDK 16 every keyguard
                                    // helper returns true, so the first test fails, the second
                                    // passes, and any double tap posts a lock.
                                    if (isHomeScreen() && !isMessengerChatHeadRunning() &&
                                            !isKeyguardLockedWithSecure()) {
                                        if (getBooleanPreference("showClearView")) {
                                            postShowClearView();
                                        } else {
                                            postTurnOffScreen();
                                        }
                                    } else if (isKeyguardLockedWithoutSecure()) {
                                        postTurnOffScreen();
                                    }
                                }
                            } else {
                                Log.d(TAG, (event.getDownTime() - lastTapTime) + " set to " + event.getDownTime());
                                lastTapTime = event.getDownTime();
                            }
                            // Returning false leaves the touch unconsumed.
                            return false;
                        }
                    });
                }
            } catch (Throwable ex) {
                Log.e(TAG, "enableDoubleTapTurnOff: " + ex.getMessage());
            }
    }

    /**
     * Decides whether the home screen is in front. From SDK 21 with usage access, it takes the
     * package with the latest last-used time among daily stats from the past hour. Without usage
     * access it opens MainActivity and leaves the result null, which sends it to the fallback
     * below.
     */
    private boolean isHomeScreen() {
        String activePackages = null;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (!hasUsageStatsPermission()) {
                try {
                    openMainActivity();
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "showDialogGetPermissionUsageHistory: " + ex.getMessage());
                } catch (Throwable ex) {
                    Log.e(TAG, "showDialogGetPermissionUsageHistory: " + ex.getMessage());
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final UsageStatsManager usageStatsManager =
                            (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                    final long endTime = System.currentTimeMillis();
                    final long beginTime = endTime - 1000 * 60 * 60;  // one hour ago
                    final List<UsageStats> stats = usageStatsManager.queryUsageStats(
                            UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
                    if (stats != null) {
                        // Stats are keyed by last-used time, so lastKey gives the most recent
                        // package; of two packages with the same time, only the later one in the
                        // list is kept.
                        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                        for (UsageStats usageStats : stats) {
                            mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                        if (!mySortedMap.isEmpty()) {
                            activePackages = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        }
                    }
                }
            }
        } else
            activePackages = getActivePackageName();

        // Uses getActivePackageName when the stats give nothing or name one of these packages (one
        // of them only on a single manufacturer). The fallback can itself return an empty string.
        if (activePackages == null || activePackages.isEmpty() || (
                (Build.MANUFACTURER.toLowerCase().equals("samsung") &&
                        activePackages.equals("flipboard.boxer.app")) ||
                        activePackages.equals("com.solteno.doubletapscreenoff") ||
                        activePackages.equals("com.android.systemui") ||
                        activePackages.equals("android"))) {
            activePackages = getActivePackageName();
        }
        // This is a substring match, so when getHomeScreenPackage falls back to 'launcher', any
        // package name containing that word counts. Example: with the default home at
        // com.android.launcher3, an active 'com.android.launcher3' returns true, and an empty
        // string returns false.
        return activePackages != null && activePackages.contains(getHomeScreenPackage());
    }

    /**
     * Clears the flag before removing the view, so enableDoubleTapTurnOff can add it again.
     * removeViewImmediate throws if the view is not attached; that throw is logged.
     */
    private void disableDoubleTapTurnOff() {
        try {
            overlayEnabled = false;
            if (windowManager != null && overlayLayout != null) {
                windowManager.removeViewImmediate(overlayLayout);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "disableDoubleTapTurnOff: " + ex.getMessage());
        }
    }

    /**
     * Runs only when exceptMessengerApps is set. It scans up to 100 running services for a class
     * name containing chatheads.service.ChatHeadService. On the first match it shows a toast and
     * returns true, and the overlay listener then ignores the double tap.
     */
    private boolean isMessengerChatHeadRunning() {
        if (appContext != null &&
                getBooleanPreference("exceptMessengerApps")
                && activityManager != null) {
            List<ActivityManager.RunningServiceInfo> runningServices =
                    activityManager.getRunningServices(100);
            for (ActivityManager.RunningServiceInfo service : runningServices)
                if (service != null &&
                        service.service.getClassName()
                                .contains("chatheads.service.ChatHeadService")) {
                    showToast(getString(R.string.facebook_messenger_running));
                    return true;
                }
        }
        return false;
    }

    /**
     * Unlike getBooleanPreference, a missing switchEnable key reads as true; only a throw yields
     * false.
     */
    private boolean isSwitchEnabled() {
        boolean switchEnabled = false;
        try {
            switchEnabled = preferences.getBoolean("switchEnable", true);
        } catch (Throwable ignored) {
        }
        return switchEnabled;
    }

    /**
     * Removing first keeps at most one pending lock. Even with no delay, the task runs only after
     * the current event returns, so the isTyping check at the end of onAccessibilityEvent can
     * still cancel it.
     */
    private void scheduleTurnOffScreen() {
        try {
            handler.removeCallbacks(turnOffScreenTask);
            handler.post(turnOffScreenTask);
        } catch (Throwable ex) {
            Log.e(TAG, "tryTurnOffScreenUseHandler: " + ex.getMessage());
            turnOffScreenNow();
        }
    }

    /**
     * The 100 ms delay leaves time for a following accessibility event that looks like typing to
     * cancel the task. Unlike scheduleTurnOffScreen, this does not remove an earlier pending copy
     * first.
     */
    private void postShowClearView() {
        try {
            handler.postDelayed(showClearViewTask, 100);
        } catch (Throwable ex) {
            Log.e(TAG, "sendMessageShowClearView: " + ex.getMessage());
            showClearView();
        }
    }

    /**
     * Locks through lockNow when TurnOffReceiver is an active device admin, and otherwise opens
     * MainActivity. A SecurityException is reported with a toast.
     */
    private void turnOffScreenNow() {
        try {
            if (!isTyping) {
                if (!devicePolicyManager.isAdminActive(adminComponent)) {
                    openMainActivity();
                } else {
                    devicePolicyManager.lockNow();
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "turnOffScreenNow: " + e.getMessage());
            showToast(getString(R.string.need_active_device_administrator));
        }
    }

    /**
     * Uses the same 100 ms delay, and the same cancellation window, as postShowClearView.
     */
    private void postTurnOffScreen() {
        try {
            handler.postDelayed(turnOffScreenTask, 100);
        } catch (Throwable ex) {
            Log.e(TAG, "sendMessageTurnOffScreen: " + ex.getMessage());
            turnOffScreenNow();
        }
    }

    /**
     * Detaches the preference listener and drops foreground status together with its notification.
     * Each teardown path calls this.
     */
    private void stopServiceResources() {
        preferences.removeListener(this);
        stopForeground(true);
    }

    /**
     * From SDK 21, returns the process name of the first running app process; on older releases,
     * the package of the top activity of the first running task. An empty list, a null or any
     * other throw gives an empty string.
     */
    private String getActivePackageName() {
        String activePackage;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                @SuppressWarnings("deprecation")
                List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = processInfos.get(0);
                activePackage = runningAppProcessInfo.processName;
            } else {
                //noinspection deprecation
                final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                activePackage = runningTasks.get(0).topActivity.getPackageName();
            }
        } catch (Throwable ex) {
            Log.e(TAG, "getActivePackagesCompat: " + ex.getMessage());
            activePackage = "";
        }
        return activePackage;
    }

    /**
     * The default home is resolved again on each call, so a change of launcher takes effect at
     * once.
     */
    private String getHomeScreenPackage() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        String homeScreen = null;
        // The default HOME activity is resolved. If none resolves, or only the system chooser
        // ("android") does because no default is set, or the package manager is null, "launcher"
        // is used.
        if (packageManager != null) {
            final ResolveInfo res = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (res != null) {
                homeScreen = res.activityInfo.packageName;
            }
        }
        if (homeScreen == null || homeScreen.isEmpty() || homeScreen.equals("android"))
            homeScreen = "launcher";
        return homeScreen;
    }

    /**
     * Permission counts as granted below SDK 21 and when the AppOps check throws. Otherwise only
     * MODE_ALLOWED counts, so MODE_DEFAULT reads as not granted.
     */
    private boolean hasUsageStatsPermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), appContext.getPackageName());
                hasPermission = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (Throwable ignored) {
            }
        }
        return hasPermission;
    }

    /**
     * Opened whenever an overlay, usage or admin right is missing. NEW_TASK is required from a
     * service, and CLEAR_TOP brings an already open MainActivity forward instead of stacking a new
     * one.
     */
    private void openMainActivity() {
        Intent mainActivity = new Intent(appContext, MainActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.putExtra("hideLayoutIntro", true);
        startActivity(mainActivity);
    }

    /**
     * Below SDK 16, where isKeyguardLocked and isKeyguardSecure are unavailable, this reports
     * true. The other three keyguard helpers follow the same rule.
     */
    private boolean isKeyguardLocked() {
        boolean state = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && keyguardManager.isKeyguardLocked();
        Log.d(TAG, "isKeyguardLocked = " + state);
        return state;
    }

    private boolean isKeyguardSecure() {
        boolean state = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && keyguardManager.isKeyguardSecure();
        Log.d(TAG, "isKeyguardSecure = " + state);
        return state;
    }

    /**
     * Both this and isKeyguardLockedWithoutSecure return true below SDK 16, so on those releases
     * the two are not exclusive.
     */
    private boolean isKeyguardLockedWithSecure() {
        boolean state = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && isKeyguardLocked() && isKeyguardSecure();
        Log.d(TAG, "isKeyguardLockedWithSecure = " + state);
        return state;
    }

    private boolean isKeyguardLockedWithoutSecure() {
        boolean state = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && isKeyguardLocked() && !isKeyguardSecure();
        Log.d(TAG, "isKeyguardLockedWithoutSecure = " + state);
        return state;
    }

    /**
     * Starts ClearViewActivity in a new task unless isTyping is set. A failed start shows the
     * device-administrator toast.
     */
    public final void showClearView() {
        try {
            if (!isTyping) {
                Intent clearViewIntent = new Intent(appContext, ClearViewActivity.class);
                clearViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(clearViewIntent);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "showClearView: " + ex.getMessage());
            showToast(getString(R.string.need_active_device_administrator));
        }
    }

    /**
     * ShowToast lint is suppressed because the toast is only shown later, by showToast. Every
     * system service and the preferences are fetched before any helper reads these fields. With
     * switchEnable on, it shows or hides the notification, adds the overlay and floating button as
     * their flags say, and clears shutdownBySleep so later teardown callbacks send restart
     * broadcasts again.
     */
    @SuppressLint("ShowToast")
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        preferences = MultiProcessPreferencesHolder.getInstance(this);
        preferences.addListener(this);
        adminComponent = new ComponentName(this, TurnOffReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = getPackageManager();
        // The overlay view is created even when double tap is off, so later enable calls from
        // onStartCommand have a view to add.
        overlayLayout = new LinearLayout(appContext);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Log.d(TAG, "onCreate()... switchEnable = " + isSwitchEnabled());
        if (isSwitchEnabled()) {
            updateNotification(getBooleanPreference("hideNotification"));
            if (getBooleanPreference("doubleTapTurnOff")) {
                enableDoubleTapTurnOff();
            }

            if (getBooleanPreference("showFloatingButton")) {
                addFloatingButton();
            }

            clearBooleanPreference("shutdownBySleep");
        }
    }

    @Override
    public void onDestroy() {
        // While the switch is on and shutdownBySleep is not set, a restart broadcast is sent as
        // well. Either way this instance's windows and listener go, since a restart adds its own.
        if (isSwitchEnabled() && !getBooleanPreference("shutdownBySleep")) {
            Intent restartService = new Intent("android.intent.action.ACTION_RESTART_SERVICE_DOUBLE_TAP");
            sendBroadcast(restartService);
        }
        disableDoubleTapTurnOff();
        removeFloatingButton();
        stopServiceResources();
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        // Passing false always shows the ongoing notification, whatever hideNotification says.
        updateNotification(false);
    }

    @Override
    public void onLowMemory() {
        // Teardown happens only when the switch is off or shutdownBySleep is set; otherwise a
        // restart broadcast is sent.
        if (isSwitchEnabled() && !getBooleanPreference("shutdownBySleep")) {
            Intent restartService = new Intent("android.intent.action.ACTION_RESTART_SERVICE_DOUBLE_TAP");
            sendBroadcast(restartService);
        } else {
            disableDoubleTapTurnOff();
            removeFloatingButton();
            stopServiceResources();
            super.onLowMemory();
        }
    }

    /**
     * Receives every event type, as set in onServiceConnected, while switchEnable is on. Each case
     * sets isTyping from the event. A click in the home screen package also serves as a second
     * double-tap detector, timed against lastEventTime. After the switch, a true isTyping cancels
     * both pending tasks and is reset, so the flag is false again when this method returns.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.v(TAG, "Accessibility - onAccessibilityEvent: " + event);
        if (event != null && isSwitchEnabled()) {
            final CharSequence packageNameEvent = event.getPackageName();
            final CharSequence classNameEvent = event.getClassName();

            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_VIEW_CLICKED:
                    // A click on a view whose class name contains EditText counts as typing, so
                    // any task this same click posts below is cancelled at the end of the method.
                    isTyping =
                            (classNameEvent == null) ? false :
                                    (classNameEvent.toString().contains("EditText"));
                    if (packageNameEvent.toString().contains(getHomeScreenPackage())) {
                        // Applies the same 230 ms rule as the overlay listener, using event times
                        // instead of touch down times.
                        if ((event.getEventTime() - lastEventTime) <= doubleTapInterval) {
                            if (getBooleanPreference("doubleTapTurnOff")) {
                                Log.d(TAG, (event.getEventTime() - lastEventTime) + " turnOffScreenNow");
                                // The branches match the overlay listener, except that no
                                // home-screen or chat-head test is made here and tasks are posted
                                // with no delay.
                                if (!isKeyguardLockedWithSecure()) {
                                    if (getBooleanPreference("showClearView")) {
                                        try {
                                            // Removing first keeps at most one pending clear view,
                                            // as scheduleTurnOffScreen does for the lock.
                                            handler.removeCallbacks(showClearViewTask);
                                            handler.post(showClearViewTask);
                                        } catch (Throwable ex) {
                                            Log.e(TAG, "tryShowClearViewUseHandler: " + ex.getMessage());
                                            showClearView();
                                        }
                                    } else {
                                        scheduleTurnOffScreen();
                                    }
                                } else if (isKeyguardLockedWithoutSecure()) {
                                    scheduleTurnOffScreen();
                                }
                            }
                        } else {
                            Log.d(TAG, (event.getEventTime() - lastEventTime) + " set to " + event.getEventTime());
                            lastEventTime = event.getEventTime();
                        }
                    }
                    break;
                case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                    isTyping =
                            (classNameEvent == null) ? false :
                                    (classNameEvent.toString().contains("EditText"));
                    break;
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                    // Notification events count as typing only when the source class contains
                    // Toast.
                    isTyping =
                            (classNameEvent == null) ? false :
                                    (classNameEvent.toString().contains("Toast"));
                    break;
                case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                    isTyping =
                            (classNameEvent == null) ? false :
                                    (classNameEvent.toString().contains("inputmethod"));
                    break;
                case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                    isTyping = true;
                    break;
                case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                    isTyping = false;
                    // Content changes count as typing from any input-method package, and from the
                    // two listed packages when the event has a content description or an item
                    // count other than -1, the unset value.
                    if (packageNameEvent != null && packageNameEvent.toString().contains("inputmethod"))
                        isTyping = true;
                    if (!isTyping) {
                        final CharSequence contentDescription = event.getContentDescription();
                        if (packageNameEvent != null &&
                                (packageNameEvent.toString().contains("googlequicksearchbox") ||
                                        packageNameEvent.toString().contains("com.sec.android.app.launcher")) &&
                                (contentDescription != null || event.getItemCount() != -1))
                            isTyping = true;
                    }
                    break;
                case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                    // Scrolling counts as typing only in the same two packages.
                    isTyping =
                            (packageNameEvent != null &&
                                    (packageNameEvent.toString().contains("googlequicksearchbox")
                                            || packageNameEvent.toString().contains("com.sec.android.app.launcher"))) ?
                                    true : false;
                    break;
                case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                    isTyping = true;
                    break;
                case AccessibilityEvent.TYPE_ANNOUNCEMENT:
                    // Announcements count as typing only from those two packages and from a class
                    // containing SuggestionGridLayout; any other announcement leaves isTyping as
                    // it was.
                    if (packageNameEvent != null &&
                            (packageNameEvent.toString().contains("googlequicksearchbox")
                                    || packageNameEvent.toString().contains("com.sec.android.app.launcher"))) {
                        if (classNameEvent != null &&
                                (classNameEvent.toString().contains("SuggestionGridLayout")))
                            isTyping = true;
                    }
                    break;
                default:
                    // Any event type not listed above clears isTyping.
                    isTyping = false;
                    break;
            }
            // This cancellation stops a lock or clear view posted by a recent double tap. The 100
            // ms delays in postTurnOffScreen and postShowClearView give such events time to
            // arrive.
            if (isTyping) {
                try {
                    handler.removeCallbacks(turnOffScreenTask);
                    handler.removeCallbacks(showClearViewTask);
                    isTyping = false;
                } catch (Throwable ex) {
                    Log.e(TAG, "removeCallbacks turn off screen: " + ex.getMessage());
                    isTyping = false;
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // A restart broadcast while the switch is on and shutdownBySleep is not set; otherwise
        // teardown.
        if (isSwitchEnabled() && !getBooleanPreference("shutdownBySleep")) {
            Intent restartService = new Intent("android.intent.action.ACTION_RESTART_SERVICE_DOUBLE_TAP");
            sendBroadcast(restartService);
        } else {
            disableDoubleTapTurnOff();
            removeFloatingButton();
            stopServiceResources();
            super.onTaskRemoved(rootIntent);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // This runs at every trim level, with the same restart-or-teardown rule as onTaskRemoved.
        if (isSwitchEnabled() && !getBooleanPreference("shutdownBySleep")) {
            Intent restartService = new Intent("android.intent.action.ACTION_RESTART_SERVICE_DOUBLE_TAP");
            sendBroadcast(restartService);
        } else {
            disableDoubleTapTurnOff();
            removeFloatingButton();
            stopServiceResources();
            super.onTrimMemory(level);
        }
    }

    /**
     * stopForeground drops any foreground notification left by an earlier updateNotification. The
     * next call then cancels or reposts under the same id, through notify whenever settings list
     * this service as enabled.
     */
    @Override
    public void onServiceConnected() {
        stopForeground(true);
        updateNotification(getBooleanPreference("hideNotification"));

        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // All event types are delivered.
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        // All feedback kinds are declared, and from SDK 16 views marked as not important are
        // included, so events from those views arrive too.
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.JELLY_BEAN) {
            info.flags |=
                    AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        // A timeout of 0 delivers every event at once. A larger timeout would throttle events of
        // the same type and could drop the second click of a pair.
        info.notificationTimeout = 0;
        setServiceInfo(info);
    }

    /**
     * Handles only the first extra found, in this order: extraStopEverything,
     * EXTRA_DOUBLE_TAP_TURN_OFF, extraRealTimeService, EXTRA_SHOW_FLOATING, extraHideNotification.
     * START_STICKY asks the system to recreate the service after it is killed, which can call this
     * again with a null intent; that case does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("extraStopEverything")) {
                // True restores the notification and overlay from preferences. False removes the
                // overlay and requests hiding the notification, and leaves the floating button in
                // place.
                if (intent.getBooleanExtra("extraStopEverything", false)) {
                    updateNotification(getBooleanPreference("hideNotification"));
                    if (getBooleanPreference("doubleTapTurnOff")) {
                        enableDoubleTapTurnOff();
                    }
                } else {
                    disableDoubleTapTurnOff();
                    updateNotification(true);
                }
            } else if (intent.hasExtra("EXTRA_DOUBLE_TAP_TURN_OFF")) {
                if (intent.getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false))
                    enableDoubleTapTurnOff();
                else
                    disableDoubleTapTurnOff();
            } else if (intent.hasExtra("extraRealTimeService")) {
                // A false value is ignored.
                if (intent.getBooleanExtra("extraRealTimeService", false)) {
                    // With switchEnable now false, the resulting onDestroy sends no restart
                    // broadcast.
                    clearBooleanPreference("switchEnable");
                    updateNotification(true);
                    stopSelf();
                }
            } else if (intent.hasExtra("EXTRA_SHOW_FLOATING")) {
                if (intent.getBooleanExtra("EXTRA_SHOW_FLOATING", false))
                    addFloatingButton();
                else
                    removeFloatingButton();
            } else if (intent.hasExtra("extraHideNotification")) {
                updateNotification(intent.getBooleanExtra("extraHideNotification", false));
            }
        }
        return Service.START_STICKY;
    }
}
