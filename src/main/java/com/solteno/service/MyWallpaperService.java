/*
 * Implements the app's MIUI path as a live wallpaper. Each engine paints the system wallpaper, or
 * black, whenever its surface changes or becomes visible, and it watches touch downs for a double
 * tap. When switchEnable and doubleTapTurnOff are on, a double tap either opens ClearViewActivity
 * or locks the screen through the device admin. Preferences come from the multi-process store
 * created in onCreate. onStartCommand lets other components show or hide the foreground
 * notification, or stop the service.
 */
package com.solteno.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.solteno.activity.ClearViewActivity;
import com.solteno.doubletapscreenoff.MainActivityMiUi;
import com.solteno.doubletapscreenoff.R;
import com.solteno.intro.SplashActivity;
import com.solteno.multiprocesspreferences.MultiProcessPreferencesHolder;
import com.solteno.multiprocesspreferences.ObservablePreferences;
import com.solteno.receiver.SensorBroadcastReceiver;
import com.solteno.receiver.TurnOffReceiver;

/**
 * Live wallpaper used on MIUI instead of the accessibility service: it shows the phone's
 * wallpaper, and a double tap on it turns the screen off.
 */
public class MyWallpaperService extends WallpaperService {
    private static String TAG = "MyWallpaperService";
    /**
     * Maximum gap in milliseconds between two taps for them to count as a double tap, as in
     * DoubleTapAccessibilityService.
     */
    private int doubleTapInterval = 230;
    /**
     * Set in onCreate and read through getBooleanPreference, so failures read as false.
     */
    private ObservablePreferences preferences;
    private DevicePolicyManager devicePolicyManager;
    /**
     * The TurnOffReceiver component; whether it is an active admin decides between locking and
     * opening the main screen.
     */
    private ComponentName adminComponent;

    /**
     * Draws the wallpaper and turns the screen off on a double tap.
     */
    private class DoubleTapEngine extends Engine {
        // Starts a full interval back, so the first tap never counts as the second of a pair.
        private long lastTapTime = -doubleTapInterval - 1;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Engines get no touch events unless this is enabled.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Repaints at the new size.
            draw(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // Redrawn each time the wallpaper becomes visible again.
                draw(getSurfaceHolder());
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Same rule as the accessibility service's overlay: a tap whose down time is at most
            // doubleTapInterval after lastTapTime fires and leaves lastTapTime in place; any other
            // tap becomes the new lastTapTime.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Example: with lastTapTime 1000, a down at 1200 fires (200 <= 230), while a down
                // at 1300 becomes the new lastTapTime instead.
                if ((event.getDownTime() - lastTapTime) <= doubleTapInterval) {
                    if (getBooleanPreference("switchEnable") && getBooleanPreference("doubleTapTurnOff")) {
                        // The showClearView preference chooses the clear view over locking at
                        // once.
                        if (getBooleanPreference("showClearView")) {
                            showClearView();
                        } else {
                            turnOffScreenNow();
                        }
                    }
                } else {
                    // A missed pair starts over here, so the tap after a slow one can still
                    // complete a double tap.
                    lastTapTime = event.getDownTime();
                }
            }
        }

        /**
         * Paints the current system wallpaper stretched over the surface, or black when it cannot
         * be read.
         */
        private void draw(SurfaceHolder holder) {
            Canvas canvas = null;
            try {
                // lockCanvas gives null while there is no surface.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    Drawable wallpaper = null;
                    try {
                        // Any failure here falls back to black instead of skipping the frame.
                        wallpaper = WallpaperManager.getInstance(MyWallpaperService.this).getDrawable();
                    } catch (Throwable ex) {
                        Log.e(TAG, "getDrawable: " + ex.getMessage());
                    }
                    if (wallpaper != null) {
                        // Stretched to the full canvas, without keeping its aspect ratio.
                        wallpaper.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        wallpaper.draw(canvas);
                    } else {
                        // Black when no wallpaper drawable is available.
                        canvas.drawColor(Color.BLACK);
                    }
                }
            } catch (Throwable ex) {
                Log.e(TAG, "draw: " + ex.getMessage());
            } finally {
                if (canvas != null) {
                    // Posts only a canvas that was locked; an exception thrown after locking still
                    // posts it.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    private boolean getBooleanPreference(String key) {
        // A missing key or any error reads as false.
        boolean value = false;
        try {
            value = preferences.getBoolean(key, false);
        } catch (Throwable ignored) {
        }
        return value;
    }

    private void putBooleanPreference(String key, boolean value) {
        try {
            preferences.edit().putBoolean(key, value).apply();
        } catch (Throwable ex) {
            // Failures are only logged, and the stored value then stays as it was.
            Log.e(TAG, "" + ex.getMessage());
        }
    }

    /**
     * Shows DoubleTapAccessibilityService's notification (with its "stop" action) as this
     * service's foreground notification, or removes it.
     */
    private void updateNotification(boolean hideNotification) {
        if (hideNotification) {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        try {
            Intent intentSplashActivity = new Intent(this, SplashActivity.class);
            // CLEAR_TASK with NEW_TASK starts the splash in a fresh task, clearing any existing
            // one for it.
            intentSplashActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Intent intentStopService = new Intent(this, SensorBroadcastReceiver.class);
            intentStopService.setAction("android.intent.action.ACTION_STOP_SERVICE_DOUBLE_TAP");
            intentStopService.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            NotificationCompat.Builder builder =
                    new android.support.v7.app.NotificationCompat.Builder(this).setWhen(System.currentTimeMillis());
            builder.mPriority = Notification.PRIORITY_MIN;
            builder.mVisibility = Notification.VISIBILITY_PUBLIC;
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder = builder.setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.stop_application_sub))
                    .setSmallIcon(android.R.drawable.ic_lock_power_off);
            // Immutable: the intent is fixed when the notification is built.
            builder.mContentIntent = PendingIntent.getActivity(this, 66666666, intentSplashActivity,
                    PendingIntent.FLAG_IMMUTABLE);
            // FLAG_UPDATE_CURRENT refreshes an existing pending broadcast with request code 6868
            // instead of keeping its old extras.
            PendingIntent pendingIntentStopService = PendingIntent.getBroadcast(this, 6868,
                    intentStopService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Same id 6868 as the accessibility service.
            startForeground(6868, builder.addAction(getString(R.string.stop), pendingIntentStopService).build());
        } catch (Throwable ex) {
            // Any failure leaves the service without a foreground notification.
            Log.e(TAG, "" + ex.getMessage());
        }
    }

    private void turnOffScreenNow() {
        try {
            // Without an active device admin, MainActivityMiUi is opened instead of locking.
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.lockNow();
            } else {
                Intent mainActivity = new Intent(this, MainActivityMiUi.class);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.putExtra("hideLayoutIntro", true);
                startActivity(mainActivity);
            }
        } catch (Throwable ex) {
            // Failures are logged, and the tap otherwise does nothing.
            Log.e(TAG, "turnOffScreenNow: " + ex.getMessage());
        }
    }

    private void showClearView() {
        try {
            Intent clearViewIntent = new Intent(this, ClearViewActivity.class);
            // NEW_TASK is needed because a service has no task to start an activity in.
            clearViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(clearViewIntent);
        } catch (Throwable ex) {
            Log.e(TAG, "showClearView: " + ex.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any engine exists, so engine callbacks can use it.
        preferences = MultiProcessPreferencesHolder.getInstance(this);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Must name the same receiver the admin was activated for, or isAdminActive reads false.
        adminComponent = new ComponentName(this, TurnOffReceiver.class);
    }

    @Override
    public Engine onCreateEngine() {
        // Each engine, such as the preview and the set wallpaper, has its own lastTapTime.
        return new DoubleTapEngine();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only the first extra present is handled, in this order.
            if (intent.hasExtra("extraStopEverything")) {
                // Sent by the main switch, which has stored switchEnable: the taps follow that.
                // On, the notification shows unless hideNotification is set; off, it goes.
                boolean enable = intent.getBooleanExtra("extraStopEverything", false);
                // Example: enable true with hideNotification false gives
                // updateNotification(false), which shows the notification.
                updateNotification(!enable || getBooleanPreference("hideNotification"));
            } else if (intent.hasExtra("extraHideNotification")) {
                // true removes the notification, and false shows it.
                updateNotification(intent.getBooleanExtra("extraHideNotification", false));
            } else if (intent.getBooleanExtra("extraRealTimeService", false)) {
                // Turns the main switch off before stopping, so double taps no longer act.
                putBooleanPreference("switchEnable", false);
                updateNotification(true);
                stopSelf();
            }
        }
        // START_STICKY restarts come with a null intent, which the check above skips.
        return START_STICKY;
    }
}
