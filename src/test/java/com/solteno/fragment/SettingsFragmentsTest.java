/*
 * Drives the settings fragments on the main screens under Robolectric by tapping list rows and
 * checking what each tap leads to: a dialog, a system settings screen, a service intent, a
 * broadcast or a preference write. Each test builds a screen through rows, which also empties the
 * activity's started-intent queues, then taps rows and idles the main looper so posted work has
 * finished before the assertions. App ops are denied, or permissions granted through TestSupport,
 * before the screen is built. The shared preferences object lets tests flip switches and read back
 * what the fragments wrote.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solteno.TestSupport;
import com.solteno.activity.TurnOffScreenActivity;
import com.solteno.doubletapscreenoff.MainActivity;
import com.solteno.doubletapscreenoff.MainActivityMiUi;
import com.solteno.doubletapscreenoff.R;
import com.solteno.intro.SplashActivity;
import com.solteno.service.DoubleTapAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentsTest {

    /**
     * Preferences taken from TestSupport in setUp; tests write switches here and read back what
     * the fragments wrote.
     */
    private SharedPreferences prefs;
    /**
     * The screen built by the latest rows call, which dialog, lastService and the started-activity
     * assertions all read, so rows must run first.
     */
    private Activity activity;

    @Before
    public void setUp() {
        prefs = TestSupport.prefs();
    }

    /** The rows of a fragment inside the main screen, after the screen's own starts. */
    private ViewGroup rows(Class<? extends Activity> screen, int fragment) {
        // The hideLayoutIntro extra asks the screen to skip its intro, so the fragments can be
        // reached straight away.
        activity = Robolectric.buildActivity(screen, new Intent().putExtra("hideLayoutIntro", true)).setup().get();
        // Dropping whatever the screen started during its own setup leaves the queues holding only
        // what the tests' taps cause.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clearStartedServices();
        return activity.getFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.list);
    }

    private void tap(ViewGroup rows, int row) {
        // Rows are addressed by child index, so reordering a fragment's list changes which setting
        // a test hits.
        rows.getChildAt(row).performClick();
        // Runs everything the click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog(int title, int message) {
        // Takes the newest dialog and fails unless it is showing with the given title and message,
        // so a wrong dialog fails here rather than at the button click.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getText(title), shadowOf(dialog).getTitle());
        assertEquals(activity.getText(message), shadowOf(dialog).getMessage());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the op to MODE_IGNORED for this app's uid and package, the state the fragments must
     * treat as access not granted.
     */
    private static void deny(String op) {
        shadowOf((AppOpsManager) TestSupport.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(op,
                android.os.Process.myUid(), TestSupport.app().getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    private Intent lastService() {
        Intent last = null;
        // Drains the started-service queue and keeps the last intent, or null when nothing
        // started; because it drains, a later call sees only services started after this one.
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void doubleTapTurnOffAsksUsageAccessElseTellsTheService() {
        // With usage access denied, row 1 must show the conditions dialog, whose positive button
        // opens usage access settings and starts no service.
        deny(AppOpsManager.OPSTR_GET_USAGE_STATS);
        ViewGroup rows = rows(MainActivity.class, R.id.fragmentDoubleTapSettings);
        tap(rows, 1);
        click(dialog(R.string.conditions_required_title, R.string.conditions_required_content), BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(lastService());

        TestSupport.grantPermissions();
        // Turning switchEnable on also sets doubleTapTurnOff, as the next test shows, so the first
        // tap toggles it off and sends false and the second sends true.
        prefs.edit().putBoolean("switchEnable", true).commit();
        tap(rows, 1);
        assertFalse(lastService().getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true));
        tap(rows, 1);
        Intent service = lastService();
        assertEquals(DoubleTapAccessibilityService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false));
    }

    @Test
    public void optimizationAndHideNotificationNeedAccessibility() {
        TestSupport.grantPermissions();
        ViewGroup rows = rows(MainActivity.class, R.id.fragmentDoubleTapSettings);
        // Accessibility is still off, so row 2 shows the accessibility dialog, and declining it
        // must leave optimizationDoubleTap false.
        tap(rows, 2);
        click(dialog(R.string.conditions_required_title, R.string.acc_dialog_summary), BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("optimizationDoubleTap", true));
        assertNull(lastService());

        // Once accessibility is on, row 3 goes straight to the service with the hide-notification
        // extra.
        TestSupport.enableAccessibility();
        tap(rows, 3);
        assertTrue(lastService().getBooleanExtra("extraHideNotification", false));
    }

    @Test
    public void switchEnableTurnsDoubleTapTurnOffOn() {
        // Building the screen is enough here; the preference write alone must turn
        // doubleTapTurnOff on.
        rows(MainActivity.class, R.id.fragmentDoubleTapSettings);
        prefs.edit().putBoolean("switchEnable", true).commit();
        assertTrue(prefs.getBoolean("doubleTapTurnOff", false));
    }

    @Test
    public void wallpaperModeRemovesOptimizationAndFloatingButton() {
        // This manufacturer, set through ShadowBuild, together with the MiUi screen must drop the
        // optimization row and the floating-button row, leaving four rows in each list.
        ShadowBuild.setManufacturer("Xiaomi");
        ViewGroup doubleTap = rows(MainActivityMiUi.class, R.id.fragmentDoubleTapSettings);
        ViewGroup utility = activity.getFragmentManager().findFragmentById(R.id.fragmentUtilitySettings).getView().findViewById(R.id.list);
        assertEquals(4, doubleTap.getChildCount());
        assertEquals(4, utility.getChildCount());
        assertFalse(rowTitles(doubleTap).contains(activity.getString(R.string.optimization_double_tap_title)));
        assertFalse(rowTitles(utility).contains(activity.getString(R.string.show_floating_title)));
    }

    /**
     * Joins the first text of every row after the first child, so contains tells whether any row
     * shows a given title.
     */
    private String rowTitles(ViewGroup rows) {
        StringBuilder titles = new StringBuilder();
        for (int i = 1; i < rows.getChildCount(); i++) {
            // A row's title is read as the first child of the row's first child.
            titles.append(((TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getChildAt(0)).getText());
        }
        return titles.toString();
    }

    @Test
    public void floatingButtonAndClearViewSwitches() {
        // Write-settings access is denied so that row 2 has to ask for it later.
        deny(AppOpsManager.OPSTR_WRITE_SETTINGS);
        ViewGroup rows = rows(MainActivity.class, R.id.fragmentUtilitySettings);
        tap(rows, 1);
        assertTrue(lastService().getBooleanExtra("EXTRA_SHOW_FLOATING", false));
        // Switching the master switch on and then off must clear showFloatingButton and tell the
        // service to hide the button.
        prefs.edit().putBoolean("switchEnable", true).commit();
        prefs.edit().putBoolean("switchEnable", false).commit();
        assertFalse(prefs.getBoolean("showFloatingButton", true));
        assertFalse(lastService().getBooleanExtra("EXTRA_SHOW_FLOATING", true));

        tap(rows, 2);
        // The clear view row explains the missing permission, and its positive button opens this
        // package's write-settings page.
        click(dialog(R.string.show_clear_view_title, R.string.write_settings_permission_details), BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void createShortcutSendsTheTypedName() {
        tap(rows(MainActivity.class, R.id.fragmentUtilitySettings), 3);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Lock");
        click(dialog, BUTTON_POSITIVE);
        // Index 0 is the first broadcast the app sent, which must be the launcher shortcut install
        // carrying the typed name and an intent for TurnOffScreenActivity.
        Intent shortcut = shadowOf(TestSupport.app()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Lock", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(TurnOffScreenActivity.class.getName(),
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
    }

    @Test
    public void changeLanguageRestartsThroughTheSplash() {
        tap(rows(MainActivity.class, R.id.fragmentUtilitySettings), 4);
        // Picking item 1 of the language list must finish the screen and restart it through the
        // splash.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateAndDonateOpenTheirMarketPages() {
        // Row 0 opens this app's own market page and row 1 opens another package's page.
        ViewGroup rows = rows(MainActivity.class, R.id.fragmentDonateRemoveAds);
        tap(rows, 0);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        tap(rows, 1);
        assertEquals("market://details?id=com.solteno.sensorsforconverpro", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
