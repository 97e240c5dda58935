/*
 * Builds the utility settings screen from R.xml.utility_settings and reacts to every change in its
 * shared preferences. onCreate keeps the context, onViewCreated finds the floating-button and
 * clear-view switches and drops the floating one on MIUI, and onStart resyncs the clear-view
 * switch with the write-settings permission. The fragment registers itself as preference listener
 * in onActivityCreated and unregisters in onDestroy. In between, onSharedPreferenceChanged
 * dispatches on the changed key: it forces the floating switch off, broadcasts a launcher shortcut
 * request, forwards the floating flag to one of two services, asks for write-settings permission,
 * or restarts through SplashActivity after a language change.
 */
package com.solteno.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.activity.TurnOffScreenActivity;
import com.solteno.doubletapscreenoff.R;
import com.solteno.intro.SplashActivity;
import com.solteno.service.DoubleTapAccessibilityService;
import com.solteno.service.MyWallpaperService;
import com.solteno.util.AppPrefs;

public class UtilitySettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate; onSharedPreferenceChanged returns early while it is still null.
     */
    Context context;
    /**
     * Looked up in onViewCreated; onStart dereferences it without a null check on API 23 and
     * above, so the "showClearView" key must exist in the inflated XML.
     */
    SwitchPreference clearViewPreference;
    private SwitchPreference floatingButtonPreference;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onAttach(Context hostContext) {
        super.onAttach(hostContext);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {
            // The lookups succeed here because PreferenceFragmentCompat calls onCreatePreferences
            // from onCreate, before the view exists.
            floatingButtonPreference = (SwitchPreference) preferenceManager.findPreference("showFloatingButton");
            clearViewPreference = (SwitchPreference) preferenceManager.findPreference("showClearView");
            // On MIUI the floating-button switch is taken out of utilityCategory. If that removal
            // throws, the preference is hidden instead.
            if (AppPrefs.isMiui()) {
                //  remove show floating button with MIUI
                try {
                    PreferenceCategory utilityCategory = (PreferenceCategory) findPreference("utilityCategory");
                    utilityCategory.removePreference(floatingButtonPreference);
                } catch (Throwable throwable) {
                    new StringBuilder("remove show floating with miui: ")
                            .append(throwable.getMessage());
                    floatingButtonPreference.setVisible(false);
                }
            }
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs inside the superclass onCreate, so every key used by this fragment is in the
        // hierarchy before onViewCreated.
        addPreferencesFromResource(R.xml.utility_settings);
     }

    @Override
    public final void onStart() {
        super.onStart();
        // canWrite exists only from API 23, so older devices keep the stored value. Example:
        // stored true but permission since revoked gives false; setChecked stores false, the
        // listener sees "showClearView" as false and shows no dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            clearViewPreference.setChecked(AppPrefs.getBoolean(context, "showClearView")
                    && Settings.System.canWrite(context));
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be paired with the unregister call in onDestroy; from here on, writes by this
        // screen's switches and by setChecked calls in this class re-enter
        // onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (getView() != null) {
            new StringBuilder("getView() = ").append(getView());
            // The list id can be absent from the inflated layout, hence the null check below;
            // disabling nested scrolling stops the list taking part in scrolling with an enclosing
            // scrolling parent.
            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.list);
            new StringBuilder("recyclerView = ").append(recyclerView);
            //cho ko cho scroll
            if (recyclerView != null) {
                recyclerView.setNestedScrollingEnabled(false);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes are ignored unless isAdded() holds, when the key is null, or before a context has been
        // captured.
        if (!isAdded() || key == null || context == null) {
            return;
        }

        // Keys not listed here change nothing.
        switch (key) {
            case "switchEnable":
                // Only turning switchEnable off acts; turning it on leaves the floating switch
                // alone.
                if (!AppPrefs.getBoolean(context, key)) {
                    // When this stores false under "showFloatingButton", the listener runs again
                    // for that key and the service below receives false.
                    floatingButtonPreference.setChecked(false);
                }

                break;

            case "createShortcut": {
                // The label is the new value of this preference, so each change sends another
                // install request; for example, entering "Lock" requests a shortcut labelled Lock
                // that opens TurnOffScreenActivity.
                String shortcutName = AppPrefs.getString(context, key);

                Intent targetIntent = new Intent(context, TurnOffScreenActivity.class);
                // set flag to run out of task or create task if none
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // bring a running instance to front, clearing activities above it
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The launcher-facing intent: it carries the tap target, icon and label, and
                // travels as a broadcast with the legacy INSTALL_SHORTCUT action.
                Intent addIntent = new Intent();
                Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
                        .fromContext(context, R.mipmap.ic_launcher);

                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(addIntent);

                break;
            }

            case "showFloatingButton":
                // Keeps the switch in step when the value was written elsewhere, such as the
                // switchEnable case; with an unchanged value nothing is stored, so this does not
                // loop.
                floatingButtonPreference.setChecked(AppPrefs.getBoolean(context, key));
                boolean showFloating = AppPrefs.getBoolean(context, key);
                // call to service to show or hide this
                if (AppPrefs.isMiui()) {
                    Intent wallpaperService = new Intent(context, MyWallpaperService.class);
                    wallpaperService.putExtra("EXTRA_SHOW_FLOATING", showFloating);
                    context.startService(wallpaperService);
                } else {
                    Intent doubleTapService = new Intent(context,
                            DoubleTapAccessibilityService.class);
                    doubleTapService.putExtra("EXTRA_SHOW_FLOATING", showFloating);
                    context.startService(doubleTapService);
                }

                break;

            case "showClearView":
                // Only switching on acts, and only on API 23 and above; switching off needs no
                // dialog.
                if (AppPrefs.getBoolean(context, key)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,
                                    R.style.MyAlertDialogStyle);
                            // Not cancelable, so the user must choose OK or Cancel and the switch
                            // ends in a defined state.
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setTitle(R.string.show_clear_view_title);
                            dialogBuilder.setMessage(R.string.write_settings_permission_details);
                            dialogBuilder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // If permission is already granted, OK only closes the
                                            // dialog and the switch stays on.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                                    && !Settings.System.canWrite(context)) {
                                                Intent intent = new Intent(Settings
                                                        .ACTION_MANAGE_WRITE_SETTINGS,
                                                        Uri.parse("package:" + context
                                                                .getPackageName()));
                                                // Request code 6. onStart() later recomputes the switch
                                                // from canWrite, which is what keeps it off if the
                                                // grant was refused.
                                                startActivityForResult(intent, 6);
                                            }
                                        }
                                    });
                            dialogBuilder.setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialogBuilder.create().dismiss();
                                            if (clearViewPreference != null) {
                                                // Storing false re-enters this method with
                                                // "showClearView" false, which shows nothing
                                                // further.
                                                clearViewPreference.setChecked(false);
                                            }
                                        }
                                    });
                            dialogBuilder.show();
                        } catch (Throwable tr) {
                            new StringBuilder("showAlertUseAccessibilityService: ")
                                    .append(tr.getMessage());
                        }
                    }
                }

                break;

            case "changeLanguage":
                // Restarting through SplashActivity rebuilds the UI, and SplashActivity applies
                // the stored "changeLanguage" locale before opening the main screen.
                if (getActivity() != null) {
                    getActivity().finish();
                    startActivity(new Intent(context, SplashActivity.class));
                }

                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onDestroy() {
        // Unregistered before super so no change reaches the fragment while it is being torn down.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
