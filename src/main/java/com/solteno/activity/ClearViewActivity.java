/*
 * Shows a dimmed, full-screen view with a clock that can appear over the lock screen. It closes on
 * a long swipe, when the device is unlocked, or once the screen has gone off. onResume saves the
 * system brightness and screen-off timeout and then lowers them, and restoreScreenSettings writes
 * the saved values back from onPause and onLowMemory. A Handler callback polls the screen state:
 * each close message either reschedules itself one second later while the screen is on or finishes
 * the activity. Touch pauses that polling on press and restarts it on release, and setting handler
 * to null before finish stops further rescheduling.
 */
package com.solteno.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solteno.customui.MaterialRippleLayout;
import com.solteno.doubletapscreenoff.R;

@SuppressWarnings("deprecation")
public class ClearViewActivity extends Activity {

    private static String TAG = "ClearViewActivity";

    RelativeLayout clockView;
    private MaterialRippleLayout rippleLayout;

    int unlockDistance = 0;
    int moveDistance = 0;
    float touchDownX, touchDownY;
    /**
     * Milliseconds used both as the delay before the first close check and as the system
     * screen-off timeout written in onResume, so with 3000 the screen is set to time out after
     * three seconds.
     */
    int autoCloseDelay = 3000;
    private int screenWidth;
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;

    /**
     * Kept if reading the system value in onResume throws, in which case restoreScreenSettings
     * writes this default back instead.
     */
    private int originalScreenOffTimeout = 30000;


    // handle change screen brightness
    private int originalBrightnessMode = 0;
    /**
     * Like the timeout, these defaults (mode 0, brightness 68) are what gets restored if the read
     * in onResume fails.
     */
    private int originalBrightness = 68;

    /**
     * Each group has its own catch, so a failure writing brightness still lets the timeout be
     * restored; writing system settings can throw when the app may not change them.
     */
    private void restoreScreenSettings() {
        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    originalBrightnessMode);
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    originalBrightness);
        } catch (Throwable e) {
            new StringBuilder("restoreScreenBrightness: ").append(e.getMessage());
        }

        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    originalScreenOffTimeout);
        } catch (Throwable e) {
            new StringBuilder("restoreScreenOffTimeOut: ").append(e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        // Below Jelly Bean only hiding the navigation bar is requested; Kitkat and later add
        // sticky immersive mode so bars shown by a swipe hide again.
        int uiFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Fully dims what lies behind the window and sets this window's brightness to 0.1 of
        // maximum, only while it is shown.
        params.dimAmount = 1f;
        params.screenBrightness = 0.1f;
        // Assigned rather than ORed, so flags already on the window are replaced; turn-screen-on
        // and show-when-locked let the view appear over the lock screen.
        params.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(params);

        // From Jelly Bean MR1 on, clear_view is used, and older versions get clear_view_v14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            setContentView(R.layout.clear_view);
        } else {
            setContentView(R.layout.clear_view_v14);
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        rippleLayout = (MaterialRippleLayout) findViewById(R.id.ripple_layout);
        clockView = (RelativeLayout) findViewById(R.id.clockView);

        // A swipe must cover more than half the screen width to close; on a 1080-pixel wide screen
        // the threshold is 540.
        unlockDistance = screenWidth / 2;

        rippleLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event != null) {
                    switch (event.getAction()) {
                        // Pressing cancels the pending close check so the view stays while
                        // touched, and records the start point for measuring the swipe at release.
                        case MotionEvent.ACTION_DOWN: {
                            if (handler != null) {
                                handler.removeMessages(MESSAGE_CLOSE_VIEW);
                            }
                            touchDownX = event.getX();
                            touchDownY = event.getY();

                            // The clock doubles in size and fades out while the finger is down;
                            // release reverses both.
                            clockView.animate().scaleX(2.0f).setDuration(500).start();
                            clockView.animate().scaleY(2.0f).setDuration(500).start();
                            clockView.animate().alpha(0.0f).setDuration(300).start();
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            if (handler != null) {
                                // Restarts the close polling after autoCloseDelay, as onCreate
                                // does.
                                handler.sendEmptyMessageDelayed(MESSAGE_CLOSE_VIEW, autoCloseDelay);
                            }

                            float x = event.getX();
                            float y = event.getY();

                            clockView.animate().scaleX(1.0f).setDuration(500).start();
                            clockView.animate().scaleY(1.0f).setDuration(500).start();
                            clockView.animate().alpha(1.0f).setDuration(250).start();

                            // Straight-line press-to-release distance: from (100,200) to (500,500)
                            // gives 500, not above 540, so the view stays; to (700,200) gives 600
                            // and the activity finishes.
                            moveDistance = (int) Math.sqrt((touchDownX - x) * (touchDownX - x)
                                    + (touchDownY - y) * (touchDownY - y));

                            new StringBuilder("moveDistance = ").append(moveDistance).append(
                                    ", unlockDistance = ").append(unlockDistance);
                            if (moveDistance > unlockDistance) {
                                if (handler != null) {
                                    handler.removeMessages(MESSAGE_CLOSE_VIEW);
                                    // With the handler null, the close callback's null checks stop
                                    // it from posting again after finish.
                                    handler = null;
                                }
                                finish();
                            }
                        }
                        break;
                    }

                }
                // Returning false lets the ripple layout's own touch handling run as well.
                return false;
            }
        });

        // The handler field is set when the activity is constructed, so this starts the first
        // close check.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MESSAGE_CLOSE_VIEW, autoCloseDelay);
        }
    }

    @Override
    public void onDestroy() {
        // Closed while still locked: the close check must not go on polling a finished screen.
        if (handler != null) {
            handler.removeMessages(MESSAGE_CLOSE_VIEW);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        restoreScreenSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        restoreScreenSettings();

        // Below Jelly Bean isKeyguardLocked is not available, so the device is treated as locked
        // and pausing does not finish the view there.
        final boolean isKeyguardLocked;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            isKeyguardLocked = true;
        } else {
            isKeyguardLocked = keyguardManager.isKeyguardLocked();
        }

        new StringBuilder("isKeyguardLocked = ").append(isKeyguardLocked);
        // Once the user has unlocked, the view is dropped instead of being left behind the
        // unlocked screen.
        if (!isKeyguardLocked) {
            if (handler != null) {
                handler.removeMessages(MESSAGE_CLOSE_VIEW);
                handler = null;
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // store default value and change screen brightness
            try {
                // Values are saved before changing them so restoreScreenSettings can put them
                // back; the mode is only saved, and brightness is set to 10 on this setting's 0 to
                // 255 scale.
                originalBrightnessMode = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
                originalBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 10);
            } catch (Throwable e) {
                new StringBuilder("changeScreenBrightness: ").append(e.getMessage());
            }

            // varied screen off time out and turn off screen
            try {
                originalScreenOffTimeout = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT);
                new StringBuilder("get screenOffTimeOut  = ").append(originalScreenOffTimeout);

                // Shortening the system timeout lets the screen go off soon, after which the close
                // check finishes the activity.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        autoCloseDelay);
            } catch (Throwable e) {
                new StringBuilder("changeScreenOffTimeOut: ").append(e.getMessage());
            }
        } catch (Throwable e) {
            new StringBuilder("onResume: ").append(e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private static final int MESSAGE_UPDATE_VIEW = 1;
    private static final int MESSAGE_CLOSE_VIEW = 2;
    /**
     * Bound to the looper of the thread that constructs the activity; every close path sets it to
     * null so queued work cannot restart the loop.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    // Plays one slow 3000 ms ripple from the layout's center, then sets duration
                    // and fade back to 360 and 80 ms for touch ripples.
                    case MESSAGE_UPDATE_VIEW:
                        rippleLayout.setRippleDuration(3000);
                        rippleLayout.setRippleFadeDuration(300);
                        // start a slow ripple from the center of the layout
                        rippleLayout.rippleCenter = new Point(rippleLayout.getWidth() / 2,
                                rippleLayout.getHeight() / 2);
                        rippleLayout.startRipple(null);
                        rippleLayout.setRippleDuration(360);
                        rippleLayout.setRippleFadeDuration(80);
                        break;
                    case MESSAGE_CLOSE_VIEW:
                        final boolean isPhoneOn;
                        // isScreenOn is used up to Kitkat and isInteractive after it.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            isPhoneOn = powerManager.isScreenOn();
                        } else {
                            isPhoneOn = powerManager.isInteractive();
                        }
                        // While the screen is on the check repeats every second; once it is off
                        // the activity finishes.
                        if (isPhoneOn) {
                            if (handler != null) {
                                handler.sendEmptyMessageDelayed(MESSAGE_CLOSE_VIEW, 1000);
                            }
                        } else {
                            if (handler != null) {
                                handler.removeMessages(MESSAGE_CLOSE_VIEW);
                                handler = null;
                            }
                            finish();
                        }
                        break;
                }
            }
            return false;
        }
    });
}
