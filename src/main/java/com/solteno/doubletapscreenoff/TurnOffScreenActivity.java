/*
 * An activity with no layout of its own, started to turn the screen off. On creation it loads the
 * default shared preferences. If showClearView is set, it launches ClearViewActivity in a new
 * task. Otherwise it locks the device through DevicePolicyManager when TurnOffReceiver is an
 * active admin, or opens MainActivity to ask for admin rights. Either way it then finishes at
 * once.
 */
package com.solteno.doubletapscreenoff;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solteno.customui.ClearViewActivity;
import com.solteno.receiver.TurnOffReceiver;

public class TurnOffScreenActivity extends Activity {
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    private Context context;
    /**
     * Static, so every instance shares it, and each onCreate replaces it.
     */
    private static SharedPreferences preferences;

    /**
     * Returns false when the key is absent, holds a non-boolean value, or preferences is still
     * null.
     */
    private static boolean getBoolPreference(String key) {
        boolean value = false;
        try {
            value = preferences.getBoolean(key, false);
        } catch (Exception e) {
        }
        return value;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adminComponent = new ComponentName(this, TurnOffReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // context is an instance field that nothing sets before this point, so this branch runs on
        // every creation.
        if (context == null) {
            //get application context
            context = getApplicationContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (getBoolPreference("showClearView")) {
                //showClearView when double tap the screen in locked mode
                Intent intent = new Intent(context, ClearViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                try {
                    if (!devicePolicyManager.isAdminActive(adminComponent)) {
                        //ask active device administrator
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        //lock the screen
                        devicePolicyManager.lockNow();
                    }
                } catch (Exception e) {
                    // Any failure from the admin check, the launch or lockNow ends in this toast.
                    Toast.makeText(context,
                            getString(R.string.need_active_device_administrator),
                            Toast.LENGTH_LONG).show();
                }
            }
            // Every branch reaches this finish, so the activity never stays visible.
            finish();
        }
    }
}
