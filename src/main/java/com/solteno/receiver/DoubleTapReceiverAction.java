/*
 * A broadcast receiver that starts, restarts or stops DoubleTabService depending on the action,
 * and acts only while the switchEnable preference is true. On boot completion it starts the
 * service. The restart and real-time wake-up actions stop the service, wait 500 ms and start it
 * again. The stop action first clears switchEnable, waits 100 ms and then stops the service.
 * DoubleTabService sends the restart action itself and sends the stop action from its
 * notification's Stop button.
 */
package com.solteno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solteno.service.DoubleTabService;

public class DoubleTapReceiverAction extends BroadcastReceiver {
    private SharedPreferences preferences;

    /**
     * Returns false when the key is absent, is not a boolean, or preferences has not been loaded
     * yet.
     */
    private boolean getBoolPreference(String key) {
        boolean value = false;
        try {
            value = preferences.getBoolean(key, false);
        } catch (Exception e) {
        }
        return value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reloaded on every broadcast, because each check below reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    if (getBoolPreference("switchEnable")) {
                        context.startService(new Intent(context, DoubleTabService.class));
                    }
                }
                if (("android.intent.action.ACTION_RESTART_SERVICE").equals(action)) {
                    if (getBoolPreference("switchEnable")) {
                        try {
                            Intent i = new Intent(context, DoubleTabService.class);
                            context.stopService(i);
                            //try to sleep and start again
                            Thread.sleep(500);
                            context.startService(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (("android.intent.action.ACTION_WAKEUP_SERVICE_REAL_TIME").equals(action)) {
                    if (getBoolPreference("switchEnable")) {
                        try {
                            Intent i = new Intent(context, DoubleTabService.class);
                            context.stopService(i);
                            //try to sleep and start again
                            Thread.sleep(500);
                            context.startService(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A second stop broadcast finds switchEnable already false and does nothing.
                if (("android.intent.action.ACTION_STOP_SERVICE").equals(action)) {
                    if (getBoolPreference("switchEnable")) {
                        try {
                            //set switchEnable to false
                            try {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("switchEnable", false);
                                // switchEnable must be cleared before stopService:
                                // DoubleTabService.onDestroy sends a restart broadcast while it
                                // reads true, and the restart handler above also checks it.
                                editor.apply();
                            } catch (Exception e) {
                            }
                            //sleep a while
                            Thread.sleep(100);
                            context.stopService(new Intent(context, DoubleTabService.class));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
}
