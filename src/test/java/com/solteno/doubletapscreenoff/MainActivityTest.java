/*
 * Tests of MainActivity's enable switch, device-admin request, uninstall button, menu and back
 * handling. start writes the given preferences, opens the screen with the intro hidden and idles
 * the looper. It then clears every activity and service launched during setup, so each test sees
 * only what its own actions cause. click and press drive a view or dialog button and then idle the
 * looper. dialog checks that the latest dialog is showing with the expected title. enabled reads
 * switchEnable back from shared preferences, and cards returns the shared visibility of the two
 * settings cards.
 */
package com.solteno.doubletapscreenoff;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.Toolbar;

import com.solteno.TestSupport;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.service.DoubleTapAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The market link that both the rate menu item and the rate dialog's negative button are
     * expected to open.
     */
    private static final String MARKET = "market://details?id=com.solteno.doubletapscreenoff";
    private MainActivity activity;

    @Before
    public void setUp() {
        // Resets preferences and advances the clock even for tests that build the activity
        // directly rather than through start.
        TestSupport.prefs();
    }

    /**
     * Calls prefs a second time, so keys given here land on a freshly reset holder and the clock
     * has moved forward again.
     */
    private MainActivity start(Object... prefs) {
        TestSupport.prefs(prefs);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(TestSupport.app(), MainActivity.class).putExtra("hideLayoutIntro", true)).setup().get();
        ShadowLooper.idleMainLooper();
        // Without this, an admin request or service start made during setup would be read as the
        // result of the test's click.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clearStartedServices();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The title identifies which of the screen's several dialogs appeared; getTitle returns a
        // CharSequence, hence toString.
        assertEquals(TestSupport.app().getString(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean enabled() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("switchEnable", false);
    }

    /** Whether the service was started with extraStopEverything set to the given value. */
    private boolean serviceStarted(boolean stopEverything) {
        for (Intent intent : shadowOf(activity).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(DoubleTapAccessibilityService.class.getName())
                    && intent.getBooleanExtra("extraStopEverything", !stopEverything) == stopEverything) {
                return true;
            }
        }
        return false;
    }

    private int cards() {
        // Fails unless both cards share one visibility, then returns that value.
        assertEquals(activity.findViewById(R.id.cardDoubleTapSettings).getVisibility(),
                activity.findViewById(R.id.cardUtilitySettings).getVisibility());
        return activity.findViewById(R.id.cardDoubleTapSettings).getVisibility();
    }

    @Test
    public void switchOnStoresShowsCardsAndStartsService() {
        TestSupport.grantPermissions();
        start();
        assertEquals(View.GONE, cards());
        click(R.id.switchEnable);
        assertTrue(enabled());
        assertEquals(View.VISIBLE, cards());
        // Enabling starts DoubleTapAccessibilityService with extraStopEverything true.
        assertTrue(serviceStarted(true));
    }

    @Test
    public void switchWithoutUsageAccessAsksForIt() {
        ShadowSettings.setCanDrawOverlays(true);
        // Overlays are allowed but usage access is left at MODE_DEFAULT, so only the usage-access
        // condition is missing; the literal package name must equal the app's.
        shadowOf((AppOpsManager) TestSupport.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), "com.solteno.doubletapscreenoff",
                AppOpsManager.MODE_DEFAULT);
        start();
        click(R.id.switchEnable);
        AlertDialog dialog = dialog(R.string.conditions_required_title);
        assertFalse(serviceStarted(true));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the usage-access settings screen and does not enable anything.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The negative button on the same dialog leaves the setting off and unchecks the switch.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(enabled());
        assertFalse(((android.widget.CompoundButton) activity.findViewById(R.id.switchEnable)).isChecked());
    }

    @Test
    public void switchWithoutOverlayRequestsItThenEnablesOnGrant() {
        TestSupport.grantPermissions();
        // Usage access stays granted and only the overlay is refused, so the switch goes straight
        // to the overlay request.
        ShadowSettings.setCanDrawOverlays(false);
        start();
        click(R.id.switchEnable);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.solteno.doubletapscreenoff", request.intent.getDataString());
        // The overlay request uses code 2; the device-admin request in
        // createAsksForAdminAndGrantStartsService uses code 1.
        assertEquals(2, request.requestCode);
        assertFalse(enabled());
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay is granted before the result is delivered, so the result path finds it and
        // then stores the switch and starts the service.
        shadowOf(activity).receiveResult(request.intent, MainActivity.RESULT_OK, null);
        assertTrue(enabled());
        assertTrue(serviceStarted(true));
    }

    @Test
    public void switchNeedingAccessibilityShowsItsDialog() {
        TestSupport.grantPermissions();
        // With optimizationDoubleTap on, the switch needs the accessibility service and shows its
        // dialog instead of starting the service.
        start("optimizationDoubleTap", true);
        click(R.id.switchEnable);
        AlertDialog dialog = dialog(R.string.acc_dialog_title);
        assertFalse(serviceStarted(true));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // This screen is opened for a result, unlike the usage-access one above.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void switchOffStopsServiceOrTellsTheEnabledOne() {
        TestSupport.grantPermissions();
        start("switchEnable", true);
        assertEquals(View.VISIBLE, cards());
        // Accessibility is not yet enabled, so switching off stops the service directly.
        click(R.id.switchEnable);
        assertFalse(enabled());
        assertEquals(View.GONE, cards());
        assertEquals(DoubleTapAccessibilityService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // With the service enabled in system settings, this click turns the switch back on, and
        // the next one turns it off again.
        TestSupport.enableAccessibility();
        click(R.id.switchEnable);
        shadowOf(activity).clearStartedServices();
        // Switching off now starts the service with extraStopEverything false instead of stopping
        // it.
        click(R.id.switchEnable);
        assertTrue(serviceStarted(false));
        assertNull(shadowOf(activity).getNextStoppedService());
    }

    @Test
    public void createAsksForAdminAndGrantStartsService() {
        TestSupport.grantPermissions();
        // switchEnable is already true when the activity is created, so setup itself asks for
        // device admin naming TurnOffReceiver with request code 1.
        TestSupport.prefs("switchEnable", true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertEquals(new ComponentName(activity, TurnOffReceiver.class),
                request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Removes services started during setup so the check below only counts the one started
        // after the admin result.
        shadowOf(activity).clearStartedServices();
        // The result is delivered back with the request's own intent and RESULT_OK, standing in
        // for the user accepting admin.
        shadowOf(activity).receiveResult(request.intent, MainActivity.RESULT_OK, null);
        assertTrue(serviceStarted(true));
    }

    @Test
    public void uninstallConfirmsThenDeletesThisPackage() {
        start();
        // The uninstall button first shows a confirm dialog titled action_uninstall; only its
        // positive button sends ACTION_DELETE.
        click(R.id.floatingUninstallAction);
        press(dialog(R.string.action_uninstall), AlertDialog.BUTTON_POSITIVE);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.solteno.doubletapscreenoff", delete.getDataString());
    }

    @Test
    public void menuSharesRatesAndMails() {
        start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_share).getActionProvider() instanceof ShareActionProvider);
        // Reads the share intent from the ActivityChooserModel for the default history file, the
        // one a ShareActionProvider uses unless it is given another.
        Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=com.solteno.doubletapscreenoff",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The rate and mail items are triggered through the menu, not by clicking views, and each
        // launch is read in order.
        menu.performIdentifierAction(R.id.action_vote, 0);
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.action_email, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void backOnMainLayoutAsksExitOrRate() {
        // On the main layout, back opens the rate dialog; its negative button opens the market
        // link.
        start().onBackPressed();
        press(dialog(R.string.rate_title), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        // A second start builds a new activity and replaces the field; back alone leaves it open,
        // and only the positive button finishes it.
        start().onBackPressed();
        assertFalse(activity.isFinishing());
        press(dialog(R.string.rate_title), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnIntroLeavesAtOnce() {
        // Without hideLayoutIntro the intro is showing, so back finishes at once and no dialog is
        // created.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
