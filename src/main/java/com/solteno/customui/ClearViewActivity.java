/*
 * A full-screen activity that can show over the lock screen and dims the display while it is in
 * front. onResume saves the system brightness mode, brightness and screen-off timeout into fields,
 * then writes brightness 0 and a timeout equal to messageDelay. onPause and onLowMemory write the
 * saved values back through restoreSettings. onCreate sets up the window, finds the ripple layout
 * and the clock view, hands touches to ClearViewTouchListener and queues message 2 on a handler
 * driven by ScreenOffHandlerCallback. Pausing finishes the activity, and destroying it ends the
 * whole process.
 */
package com.solteno.customui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solteno.doubletapscreenoff.R;

public class ClearViewActivity extends Activity {
    private static String TAG = ClearViewActivity.class.getSimpleName();
    /**
     * These three defaults are what restoreSettings writes back if onResume could not read the
     * real system values.
     */
    private int screenOffTimeout = 30000;
    private int brightnessMode = 0;
    private int brightness = 68;
    private int screenWidth;
    MaterialRippleLayout rippleLayout;
    RelativeLayout clockView;

    /**
     * Messages on this handler go to ScreenOffHandlerCallback, which is given this activity.
     */
    Handler handler = new Handler(new ScreenOffHandlerCallback(this));

    /**
     * Used twice, in milliseconds: as the delay before message 2 is delivered and as the
     * screen-off timeout written in onResume.
     */
    int messageDelay = 3000;
    int centerX = 0;
    float touchX;
    float touchY;
    int brightnessLevel = 0;
    PowerManager powerManager;

    /**
     * Writes the values saved by onResume back into system settings, undoing its brightness 0 and
     * short timeout.
     */
    private void restoreSettings() {
        Settings.System.putInt(getContentResolver(),
                "screen_brightness_mode", brightnessMode);
        Settings.System.putInt(getContentResolver(),
                "screen_brightness", brightness);
        Settings.System.putInt(getContentResolver(),
                "screen_off_timeout", screenOffTimeout);
    }

    /**
     * Up to KitKat this uses the older isScreenOn, and later versions use isInteractive;
     * powerManager must already be set by onCreate.
     */
    static boolean isScreenOn(ClearViewActivity activity) {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? activity.powerManager.isScreenOn() : activity.powerManager.isInteractive();
    }

    /**
     * Clears the activity's handler field; the return value is always null.
     */
    static Handler releaseHandler(ClearViewActivity activity) {
        activity.handler = null;
        return null;
    }

    // Zoom the clock out while fading it away
    static void hideClock(ClearViewActivity activity) {
        activity.clockView.animate().scaleX(2.0F).setDuration(500L).start();
        activity.clockView.animate().scaleY(2.0F).setDuration(500L).start();
        activity.clockView.animate().alpha(0.0F).setDuration(300L).start();
    }

    // Bring the clock back to its normal size and opacity
    static void showClock(ClearViewActivity activity) {
        activity.clockView.animate().scaleX(1.0F).setDuration(500L).start();
        activity.clockView.animate().scaleY(1.0F).setDuration(500L).start();
        activity.clockView.animate().alpha(1.0F).setDuration(250L).start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Draw behind the softkeys
        int uiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Sticky immersive mode from KitKat on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        // API 17 and above uses clear_view; older versions use clear_view_v14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setContentView(R.layout.clear_view);
        } else {
            setContentView(R.layout.clear_view_v14);
        }

        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        rippleLayout = (MaterialRippleLayout) findViewById(R.id.ripple_layout);

        clockView = (RelativeLayout) findViewById(R.id.clockView);
        // Horizontal midpoint of the display, e.g. a width of 1080 px gives 540.
        centerX = screenWidth / 2;

        rippleLayout.setOnTouchListener(new ClearViewTouchListener(this));

        // After messageDelay (3000 ms by default), message 2 is delivered to
        // ScreenOffHandlerCallback.
        handler.sendEmptyMessageDelayed(2, messageDelay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Ends the whole app process, not just this activity; any failure is ignored.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable e) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        restoreSettings();
    }

    protected void onPause() {
        super.onPause();
        // Leaving this screen in any way finishes it, so it is never resumed from the back stack;
        // the saved settings are restored right after.
        finish();
        restoreSettings();
    }

    protected void onResume() {
        super.onResume();
        try {
            // Reads the current values before overwriting them so restoreSettings can undo the
            // change; a read or write that throws goes to the outer catch before brightness is set
            // to 0.
            brightnessMode = Settings.System.getInt(getContentResolver(), "screen_brightness_mode");
            brightness = Settings.System.getInt(getContentResolver(), "screen_brightness");
            Settings.System.putInt(getContentResolver(),
                    "screen_brightness", 0);
            try {
                screenOffTimeout = Settings.System.getInt(getContentResolver(), "screen_off_timeout");
                Settings.System.putInt(getContentResolver(),
                        "screen_off_timeout", messageDelay);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // Brightness could not be read or written, but the timeout is still saved and
            // shortened.
            try {
                screenOffTimeout = Settings.System.getInt(getContentResolver(), "screen_off_timeout");
                Settings.System.putInt(getContentResolver(),
                        "screen_off_timeout", messageDelay);
            } catch (Exception e1) {
            }
        }
    }

    public void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }
}
