package com.solteno.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin receiver, declared in the manifest with the force-lock policy. Once it is an
 * active admin, DevicePolicyManager.lockNow turns the screen off.
 */
public class TurnOffReceiver extends DeviceAdminReceiver {
}
