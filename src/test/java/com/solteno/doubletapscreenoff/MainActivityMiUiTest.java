/*
 * Tests the enable switch on MainActivityMiUi, with the manufacturer string set for that screen
 * and switchEnable stored off. switchOn opens the screen with the intro hidden, clears launches
 * from setup, clicks the switch and idles the looper. With no live wallpaper set, the switch shows
 * a dialog whose positive button opens the live-wallpaper chooser for MyWallpaperService. Once
 * that component is the current wallpaper, the switch instead starts it with extraStopEverything
 * true and shows no dialog.
 */
package com.solteno.doubletapscreenoff;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import com.solteno.TestSupport;
import com.solteno.service.MyWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMiUiTest {

    /**
     * Built once per test instance: MyWallpaperService in this app's package, which is both the
     * expected chooser extra and the expected service component.
     */
    private final ComponentName wallpaper = new ComponentName(TestSupport.app(), MyWallpaperService.class);

    @Before
    public void setUp() {
        TestSupport.prefs("switchEnable", false);
        ShadowBuild.setManufacturer("Xiaomi");
    }

    /** Opens the MIUI main screen and turns its switch on. */
    private MainActivityMiUi switchOn() {
        MainActivityMiUi activity = Robolectric.buildActivity(MainActivityMiUi.class,
                new Intent().putExtra("hideLayoutIntro", true)).setup().get();
        // Drops anything setup launched, so the next started activity or service comes from the
        // switch click.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.switchEnable).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void switchAsksForTheLiveWallpaper() {
        MainActivityMiUi activity = switchOn();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message must match miui_dialog_content, which tells this dialog apart from the main
        // screen's other dialogs.
        assertEquals(activity.getText(R.string.miui_dialog_content), shadowOf(dialog).getMessage());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(wallpaper, chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // Opening the chooser starts no service yet.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void switchStartsTheWallpaperServiceWhenItIsSet() {
        // Granted first because setWallpaperComponent requires SET_WALLPAPER_COMPONENT.
        shadowOf(TestSupport.app()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(TestSupport.app()).setWallpaperComponent(wallpaper);
        MainActivityMiUi activity = switchOn();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(wallpaper, service.getComponent());
        assertTrue(service.getBooleanExtra("extraStopEverything", false));
        // The switch found the wallpaper already set, so no dialog was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
