/*
 * A long-running started service. While the switchEnable preference is true, it keeps itself in
 * the foreground with an ongoing notification and places a 1x1 transparent overlay window whose
 * touches go to OverlayTouchListener. The static helpers take the service and read its fields, so
 * they depend on onCreate having set the managers, the context and the admin component; they
 * report the foreground app, the keyguard state and whether a chat-head service is running, and
 * they lock the device. While enabled, low memory, memory trimming and destruction send
 * ACTION_RESTART_SERVICE so DoubleTapReceiverAction stops and restarts the service; task removal
 * sends it in every case. Preferences come from a multi-process holder, and this service listens
 * to them from onCreate until onDestroy.
 */
package com.solteno.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solteno.doubletapscreenoff.MainActivity;
import com.solteno.doubletapscreenoff.R;
import com.solteno.multiprocesspreferences.MultiProcessPreferencesHolder;
import com.solteno.multiprocesspreferences.ObservablePreferences;
import com.solteno.receiver.DoubleTapReceiverAction;
import com.solteno.receiver.TurnOffReceiver;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class DoubleTabService extends Service implements ObservablePreferences.ChangeListener {
    private WindowManager windowManager;
    private LinearLayout overlayView;
    private KeyguardManager keyguardManager;
    private ActivityManager activityManager;
    private ObservablePreferences preferences;
    PackageManager packageManager;

    //double tap detection begin
    long lastTapTime = 0;
    int tapDelay = 230;
    ComponentName adminComponent;
    DevicePolicyManager devicePolicyManager;
    //double tap detection end
    Context context;

    /**
     * Removes the overlay at once, then wakes any thread waiting on windowManager's monitor, which
     * notify requires holding; failures, such as removing an overlay that was never added, are
     * swallowed.
     */
    private void removeOverlay() {
        try {
            if (windowManager != null && overlayView != null) {
                windowManager.removeViewImmediate(overlayView);
                synchronized (windowManager) {
                    windowManager.notify();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns false when the key is missing, is not a boolean, or preferences is not yet set.
     */
    final boolean getBoolPreference(String key) {
        boolean value = false;
        try {
            value = preferences.getBoolean(key, false);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns the package of the top activity in the most recent task; getRunningTasks must return
     * at least one entry for get(0).
     */
    final String getTopActivityPackage() {
        String topActivityPackageName = null;
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        topActivityPackageName = componentInfo.getPackageName();
        return topActivityPackageName;
    }

    /*
       get current foreground app
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final String getForegroundPackage() {
        // One hour in milliseconds: 3,600,000.
        int duration = 60 * 60 * 1000;

        String currentPackage = null;

        // Without usage-access permission this opens MainActivity in a new task and returns null;
        // a missing activity is ignored.
        if (!hasUsageStatsPermission()) {
            try {
                Intent newIntent = new Intent(context, MainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
            }
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // most recently used package within the last hour
            UsageStatsManager usage = (UsageStatsManager) getSystemService("usagestats");
            long endTime = System.currentTimeMillis();
            long beginTime = endTime - duration;
            List<UsageStats> stats = usage.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
            if (stats != null) {
                // Keyed by last-used time, so lastKey is the most recent: packages last used at
                // 1000 and 2000 give the one at 2000. Equal times overwrite each other, keeping
                // the later list entry.
                SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!runningTask.isEmpty()) {
                    currentPackage = runningTask.get(runningTask.lastKey()).getPackageName();
                }
            }
        }
        return currentPackage;
    }

    /**
     * Only MODE_ALLOWED counts as granted; MODE_DEFAULT, any other mode, or an exception gives
     * false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasUsageStatsPermission() {
        boolean granted = false;
        try {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getPackageName());
            granted = mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }
        return granted;
    }

    // true when the home screen (launcher) is in the foreground
    static boolean isLauncherOnTop(DoubleTabService service) {
        String topPackage;
        // Above API 20 the usage-stats answer is tried first; older versions read the running
        // tasks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            topPackage = service.getForegroundPackage();
        } else {
            topPackage = service.getTopActivityPackage();
        }
        // Falls back to the running-task answer when usage stats gave nothing or named this app,
        // the system UI, the android package, or, on Samsung devices, that one package.
        if (topPackage == null || topPackage.isEmpty()
                || Build.MANUFACTURER.toLowerCase().equals("samsung") && topPackage.equals("flipboard.boxer.app")
                || topPackage.equals("com.solteno.doubletapscreenoff") || topPackage.equals("com.android.systemui")
                || topPackage.equals("android")) {
            topPackage = service.getTopActivityPackage();
        }
        if (topPackage != null) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            String launcherPackage = null;
            if (service.packageManager != null) {
                ResolveInfo resolveInfo = service.packageManager.resolveActivity(homeIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // With no default home app, the system chooser ("android") resolves; it names no
                // launcher.
                if (resolveInfo != null && !resolveInfo.activityInfo.packageName.equals("android")) {
                    launcherPackage = resolveInfo.activityInfo.packageName;
                }
            }
            // A substring match. With a default launcher such as com.example.home, a top package
            // of com.example.home matches; with no default launcher, any top package containing
            // launcher matches.
            if (topPackage.contains(launcherPackage == null ? "launcher" : launcherPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if onCreate has not set context; otherwise scans up to 100 running services
     * for a class name containing the chat-head service path.
     */
    static boolean isChatHeadServiceRunning(DoubleTabService service) {
        if (service.context != null) {
            ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                Iterator<ActivityManager.RunningServiceInfo> iterator = manager.getRunningServices(100).iterator();
                while (iterator.hasNext()) {
                    ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
                    if (serviceInfo != null
                            && serviceInfo.service.getClassName().contains("chatheads.service.ChatHeadService")) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Below API 16 this always returns true, as do isKeyguardSecure and both combined checks, so
     * there they cannot tell a locked device from an unlocked one.
     */
    final boolean isKeyguardLocked() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && keyguardManager.isKeyguardLocked();
    }

    /**
     * On API 16 and above, true only when the keyguard is showing and is secured by a PIN, pattern
     * or password.
     */
    static boolean isKeyguardLockedWithSecure(DoubleTabService service) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && service.isKeyguardLocked() && service.isKeyguardSecure();
    }

    final boolean isKeyguardSecure() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && keyguardManager.isKeyguardSecure();
    }

    /**
     * Opens MainActivity to ask for admin rights when TurnOffReceiver is not an active admin;
     * otherwise locks at once. Only SecurityException is caught here, so other exceptions reach
     * the caller.
     */
    static void lockScreen(DoubleTabService service) {
        try {
            if (!service.devicePolicyManager.isAdminActive(service.adminComponent)) {
                //ask active device administrator
                Intent intent = new Intent(service.context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                service.startActivity(intent);
            } else {
                service.devicePolicyManager.lockNow();
            }
        } catch (SecurityException e) {
            Toast.makeText(service.context,
                    service.getString(R.string.need_active_device_administrator),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The counterpart of isKeyguardLockedWithSecure: the keyguard is showing but has no secure
     * credential, such as a swipe lock.
     */
    static boolean isKeyguardLockedWithoutSecure(DoubleTabService service) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && service.isKeyguardLocked() && !service.isKeyguardSecure();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The listener added here is removed in onDestroy; the same holder backs every
        // getBoolPreference call.
        preferences = MultiProcessPreferencesHolder.getInstance(this);
        preferences.addListener(this);
        adminComponent = new ComponentName(this, TurnOffReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        // Foreground mode and the overlay both depend on switchEnable as read at creation; a later
        // change alone does not add or remove them here.
        if (getBoolPreference("switchEnable")) {
            try {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // the main activity
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 66666666, intent, 0);
                // the stop button
                Intent intentStopButton = new Intent(this, DoubleTapReceiverAction.class);
                intentStopButton.setAction("android.intent.action.ACTION_STOP_SERVICE");
                // FLAG_RECEIVER_FOREGROUND, available from API 16, gives the stop broadcast
                // foreground priority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intentStopButton.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                }
                // FLAG_UPDATE_CURRENT updates an existing stop PendingIntent with request code 101
                // rather than keeping the old one.
                PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 101, intentStopButton, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The two branches differ only in setting mVisibility from API 21 on.
                    NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
                    // Minimum priority keeps the ongoing notification low in the shade.
                    builder.mPriority = Notification.PRIORITY_MIN;
                    builder = builder.setDefaults(Notification.DEFAULT_VIBRATE).setOngoing(true);
                    builder.mVisibility = Notification.VISIBILITY_PUBLIC;
                    builder = builder.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.stop_application_sub)).setSmallIcon(android.R.drawable.ic_lock_power_off);
                    builder.mContentIntent = pendingIntent;
                    notification = builder.addAction(getString(R.string.stop), pendingIntentStop).build();
                } else {
                    NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
                    builder.mPriority = Notification.PRIORITY_MIN;
                    builder = builder.setDefaults(Notification.DEFAULT_VIBRATE).setOngoing(true).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.stop_application_sub)).setSmallIcon(android.R.drawable.ic_lock_power_off);
                    builder.mContentIntent = pendingIntent;
                    notification = builder.addAction(getString(R.string.stop), pendingIntentStop).build();
                }
                // Start this service in the foreground
                if (notification != null) {
                    // startForeground needs a non-zero id; 101 here is separate from the
                    // PendingIntent request code of the same value.
                    startForeground(101, notification);
                }

            } catch (Exception e) {
            }
        }
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = getPackageManager();
        overlayView = new LinearLayout(context);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (getBoolPreference("switchEnable")) {
            try {
                // A 1x1 toast-type window. It is not focusable, so key input goes elsewhere. It is
                // not touch-modal and watches outside touches, so touches elsewhere pass to the
                // windows beneath while this window is told of them as ACTION_OUTSIDE.
                final WindowManager.LayoutParams elp = new WindowManager.LayoutParams
                        (1, 1, WindowManager.LayoutParams.TYPE_TOAST,
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
                elp.gravity = Gravity.START | Gravity.BOTTOM;
                if (windowManager != null && overlayView != null) {
                    // Any failure while adding the window is swallowed, leaving the service
                    // running without an overlay.
                    windowManager.addView(overlayView, elp);


                    overlayView.setOnTouchListener(new OverlayTouchListener(this));
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //even service is killed, it will be started again
        return START_STICKY;
    }

    @Override
    public void onLowMemory() {
        if (getBoolPreference("switchEnable")) {
            // While enabled, memory pressure leads to a stop and restart through
            // DoubleTapReceiverAction instead of releasing the overlay.
            sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE"));
        } else {
            removeOverlay();
            stopForeground(true);
            super.onLowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Same policy as onLowMemory, for every trim level.
        if (getBoolPreference("switchEnable")) {
            sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE"));
        } else {
            removeOverlay();
            stopForeground(true);
            super.onTrimMemory(level);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Always broadcast; the receiver ignores it unless switchEnable is true.
        sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE"));
    }

    @Override
    public void onDestroy() {
        // While enabled, a restart broadcast is sent as well. Either way this instance's overlay,
        // listener and notification are torn down, since a restart adds its own.
        if (getBoolPreference("switchEnable")) {
            //on destroy -- send broadcast to restart service
            sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE"));
        }
        removeOverlay();
        // Matches addListener in onCreate, so a destroyed instance no longer receives preference
        // changes.
        preferences.removeListener(this);
        stopForeground(true);
        super.onDestroy();
    }
}
