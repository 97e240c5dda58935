/*
 * A settings screen for the double-tap features whose switches drive two background services.
 * Preferences come from XML, the three switch fields are found in onViewCreated, and the fragment
 * listens for shared-preference changes from onActivityCreated until onDestroy. Each change
 * reaches onSharedPreferenceChanged, which starts DoubleTapAccessibilityService or
 * MyWallpaperService with extras or asks for accessibility or usage-access permission in a dialog.
 * onStart and onResume write the switches back from the real permission and service state, and
 * because setChecked stores the value, those writes re-enter onSharedPreferenceChanged. Behaviour
 * splits on AppPrefs.isMiui(): when it is true, no usage-access check is made and the optimization
 * switch is removed.
 */
package com.solteno.fragment;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.doubletapscreenoff.R;
import com.solteno.service.DoubleTapAccessibilityService;
import com.solteno.service.MyWallpaperService;
import com.solteno.util.AppPrefs;

public class DoubleTapSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Taken from getContext() in onCreate and reused by every handler; several paths test it for
     * null first.
     */
    private Context context;

    /**
     * Package-visible and read inside the dialog listeners; like the other two switches it is null
     * until onViewCreated.
     */
    SwitchPreference turnOffPreference;
    private SwitchPreference optimizationPreference;
    private SwitchPreference hideNotificationPreference;

    /**
     * Sends the start command with EXTRA_DOUBLE_TAP_TURN_OFF true, only when a context is stored,
     * AppPrefs.isEnabled holds and isMiui is false; otherwise nothing happens.
     */
    private void startServiceTurnOff() {
        if (context != null && AppPrefs.isEnabled(context) && !AppPrefs.isMiui()) {
            Intent accessibilityIntent = new Intent(context, DoubleTapAccessibilityService.class);
            accessibilityIntent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true);
            context.startService(accessibilityIntent);
        }
    }

    /**
     * Non-cancelable dialog: OK opens the system accessibility settings for result with request
     * code 0 and then starts DoubleTapAccessibilityService; Cancel unchecks the optimization and
     * hide-notification switches, and since setChecked stores false, onSharedPreferenceChanged
     * then sees false for those keys. Any throwable, such as getActivity() being null, is
     * swallowed and no dialog shows.
     */
    private void showAccessibilityDialog() {
        try {
            View diaView = getActivity().getLayoutInflater().inflate(R.layout.accessibility_dialog_view, null);
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            builder.setCancelable(false);
            builder.setTitle(R.string.conditions_required_title);
            builder.setMessage(R.string.acc_dialog_summary);
            builder.setView(diaView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    DoubleTapSettingsFragment.this.startActivityForResult(intent, 0);

                    // start accessibility service
                    Intent serviceIntent = new Intent(DoubleTapSettingsFragment.this.context, DoubleTapAccessibilityService.class);
                    DoubleTapSettingsFragment.this.context.startService(serviceIntent);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    builder.create().dismiss();
                    if (optimizationPreference != null) {
                        optimizationPreference.setChecked(false);
                    }
                    if (hideNotificationPreference != null) {
                        hideNotificationPreference.setChecked(false);
                    }
                }
            });
            builder.show();
        } catch (Throwable e) {
            new StringBuilder("showAlertUseAccessibilityService: ").append(e.getMessage());
        }
    }

    /**
     * Below Lollipop, or if the app-ops lookup throws, the answer is true; otherwise only
     * MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED returns false.
     */
    private boolean hasUsageStatsPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (Throwable ignored) {
                return true;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once here; nothing later refreshes it.
        this.context = getContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a preference manager the three switch fields stay null.
        PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {
            // The casts require these keys to be switch preferences in the XML; a missing key
            // leaves the field null.
            this.turnOffPreference = (SwitchPreference) preferenceManager.findPreference("doubleTapTurnOff");
            this.optimizationPreference = (SwitchPreference) preferenceManager.findPreference("optimizationDoubleTap");
            this.hideNotificationPreference = (SwitchPreference) preferenceManager.findPreference("hideNotification");

            // remove optimization preference in wallpaper mode
            if (AppPrefs.isMiui()) {
                try {
                    final PreferenceCategory doubleTapCategory = (PreferenceCategory) preferenceManager.findPreference("doubleTapCategory");
                    if (doubleTapCategory != null) {
                        doubleTapCategory.removePreference(this.optimizationPreference);
                    }
                } catch (Throwable t) {
                    new StringBuilder("remove optimization preference: ").append(t.getMessage());
                    // If removal from the category throws, the preference is hidden instead.
                    this.optimizationPreference.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must contain the keys looked up in onViewCreated and the category
        // doubleTapCategory.
        addPreferencesFromResource(R.xml.double_tap_settings);
    }

    @Override
    public void onStart() {
        super.onStart();

        // optimization stays on only while the accessibility service is enabled
        if (AppPrefs.isEnabled(context) && !AppPrefs.isMiui()) {
            // Example: stored true but accessibility service disabled sets the switch false;
            // setChecked stores that, and the listener registered in onActivityCreated, which runs
            // before onStart, then sees optimizationDoubleTap false, which opens no dialog.
            this.optimizationPreference.setChecked(AppPrefs.getBoolean(context, "optimizationDoubleTap") && AppPrefs.isAccessibilityServiceEnabled(context));
        }
        // same for hiding the notification
        if (AppPrefs.isEnabled(context) && !AppPrefs.isMiui()) {
            // When this turns the switch off, onSharedPreferenceChanged sees hideNotification
            // false; with the service disabled that case does nothing.
            this.hideNotificationPreference.setChecked(AppPrefs.getBoolean(context, "hideNotification") && AppPrefs.isAccessibilityServiceEnabled(context));
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered every time this method runs, and taken off when the fragment is destroyed.
        // Incoming changes are filtered in onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if (getView() != null) {
            new StringBuilder("getView() = ").append(getView());
            RecyclerView rView = (RecyclerView) getView().findViewById(R.id.list);
            new StringBuilder("recyclerView = ").append(rView);
            if (rView != null) {
                // Disables nested scrolling on the list with id list, when present.
                rView.setNestedScrollingEnabled(false);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignores the change when isAdded() is false, the key is null or no context is stored. The value
        // is read back through AppPrefs, not from the passed preferences.
        if (isAdded() && key != null && this.context != null) {
            // Keys other than the four cases below are read here and then ignored.
            boolean value = AppPrefs.getBoolean(context, key);
            switch (key) {
                case "switchEnable": {
                    // set Turn off Screen enabled if Double tap is ON
                    if (value) {
                        // If the switch was off, checking it stores true and re-enters this method
                        // with doubleTapTurnOff, which runs the permission check below.
                        this.turnOffPreference.setChecked(true);
                    }
                    break;
                }
                case "doubleTapTurnOff": {
                    // Turning on: from Lollipop, when hasUsageStatsPermission is false, a dialog
                    // asks for usage access; otherwise startServiceTurnOff runs right away.
                    if (AppPrefs.getBoolean(context, key)) {
                        if (!AppPrefs.isMiui()) {
                            // if SDK >= 21
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH && !hasUsageStatsPermission()) {
                                // show dialog to get permission usage stats
                                try {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                this.context,
                                                R.style.MyAlertDialogStyle);
                                        builder.setCancelable(false);
                                        builder.setTitle(R.string.conditions_required_title); // title
                                        builder.setMessage(R.string.conditions_required_content); // message
                                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Unchecking stores false and re-enters this method,
                                                // which sends the off extra to the service.
                                                turnOffPreference.setChecked(false);
                                            }
                                        });
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                        // Opens the usage access settings; the switch stays
                                                        // checked, and onResume rechecks the permission on
                                                        // return.
                                                        Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(i); // open settings
                                                    }
                                                } catch (Throwable ignored) {
                                                    new StringBuilder("showDialogGetPermissionUsageHistory: ").append(ignored.getMessage());
                                                }
                                            }
                                        });

                                        builder.create().show(); // create and show dialog
                                    }
                                } catch (Throwable ignored) {
                                    new StringBuilder("showDialogGetPermissionUsageHistory: ").append(ignored.getMessage());
                                }
                                // Leaves the switch without calling startServiceTurnOff. The
                                // service starts once onResume() finds the permission granted.
                                break;
                            }
                            startServiceTurnOff();
                        }
                    } else {
                        // stop service Double tap
                        if (this.context != null && !AppPrefs.isMiui()) {
                            // Turning off sends the same service a command with
                            // EXTRA_DOUBLE_TAP_TURN_OFF false rather than stopping it; skipped
                            // when isMiui is true or no context is stored.
                            Intent accessibilityIntent = new Intent(this.context, DoubleTapAccessibilityService.class);
                            accessibilityIntent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false);
                            context.startService(accessibilityIntent);
                        }
                    }
                    break;
                }
                case "optimizationDoubleTap": {
                    // On the isMiui path the new value goes to MyWallpaperService under the extra
                    // extraHideNotification; otherwise only turning it on without an enabled
                    // accessibility service does anything, opening the dialog.
                    if (AppPrefs.isMiui()) {
                        Intent intent = new Intent(context, MyWallpaperService.class);
                        intent.putExtra("extraHideNotification", value);
                        context.startService(intent);
                    } else {
                        // check Accessibility Service is enabled
                        if (value && !AppPrefs.isAccessibilityServiceEnabled(this.context)) {
                            showAccessibilityDialog();
                        }
                    }
                    break;
                }
                case "hideNotification":
                    // Same isMiui routing as above. Otherwise: on without the service opens the
                    // dialog; with the service enabled the value, on or off, is forwarded to
                    // DoubleTapAccessibilityService; off without the service does nothing.
                    if (AppPrefs.isMiui()) {
                        Intent intent = new Intent(context, MyWallpaperService.class);
                        intent.putExtra("extraHideNotification", value);
                        context.startService(intent);
                    } else {
                        if (value && !AppPrefs.isAccessibilityServiceEnabled(this.context)) {
                            showAccessibilityDialog();
                        } else if (AppPrefs.isAccessibilityServiceEnabled(this.context)) {
                            Intent intent = new Intent(context, DoubleTapAccessibilityService.class);
                            intent.putExtra("extraHideNotification", value);
                            context.startService(intent);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!AppPrefs.isMiui()) {
            // check permission get usage stats
            boolean hasUsageStatsPermission = (hasUsageStatsPermission()
                    && AppPrefs.getBoolean(this.context, "doubleTapTurnOff"));

            // The switch shows checked only if usage access is granted and the stored value is
            // true. Example: returning from usage access settings without granting it unchecks the
            // switch, which stores false and sends the off extra through
            // onSharedPreferenceChanged; granted and stored true keeps it checked and starts the
            // service.
            this.turnOffPreference.setChecked(hasUsageStatsPermission);
            if (hasUsageStatsPermission) {
                // start service Double tap (in normal mode)
                startServiceTurnOff();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onActivityCreated.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
