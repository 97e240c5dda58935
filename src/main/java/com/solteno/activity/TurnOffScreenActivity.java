/*
 * Acts as a one-shot launcher for turning the screen off. On creation it opens the clear view, or
 * locks the device through device admin, or sends the user to the main screen to grant admin
 * rights, and then finishes itself. The showClearView preference and whether the admin component
 * is active decide which path runs.
 */
package com.solteno.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solteno.util.AppPrefs;
import com.solteno.doubletapscreenoff.MainActivity;
import com.solteno.doubletapscreenoff.MainActivityMiUi;
import com.solteno.doubletapscreenoff.R;
import com.solteno.receiver.TurnOffReceiver;

public class TurnOffScreenActivity extends Activity {

    private Context context = null;
    /**
     * Static, so it is shared by all instances; it is set on creation before getBoolPreference
     * reads it.
     */
    private static SharedPreferences preferences;

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    /**
     * get value boolean of key from settings app
     *
     * @param key key of setting
     * @return value of key, default is false
     */
    private static boolean getBoolPreference(String key) {
        boolean result = false;
        try {
            result = preferences.getBoolean(key, false);
            new StringBuilder("Value getBoolPreferences ").append(key)
                    .append(" = ").append(result);
        } catch (Throwable ignored) {
            // keep the default value
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adminComponent = new ComponentName(this, TurnOffReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        // context starts null on each new instance and is only set here, so this block runs on
        // that instance's first onCreate.
        if (context == null) {
            context = getApplicationContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (getBoolPreference("showClearView")) {
                Intent show = new Intent(context, ClearViewActivity.class);
                show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(show);
            } else {
                try {
                    // lockNow needs an active admin, so without one the main screen is opened with
                    // hideLayoutIntro set, using the MIUI variant when AppPrefs reports MIUI.
                    if (!devicePolicyManager.isAdminActive(adminComponent)) {
                        if (AppPrefs.isMiui()) {
                            Intent adminIntent = new Intent(context, MainActivityMiUi.class);
                            adminIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            adminIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            adminIntent.putExtra("hideLayoutIntro", true);
                            startActivity(adminIntent);
                        } else {
                            Intent adminIntent = new Intent(context, MainActivity.class);
                            adminIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            adminIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            adminIntent.putExtra("hideLayoutIntro", true);
                            startActivity(adminIntent);
                        }
                    } else {
                        devicePolicyManager.lockNow();
                    }
                } catch (Throwable e) {
                    new StringBuilder().append(e.getMessage());
                    Toast.makeText(context,
                            getString(R.string.need_active_device_administrator),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            // Finishes after whichever path ran, so this activity does not stay on screen.
            finish();
        }
    }
}
