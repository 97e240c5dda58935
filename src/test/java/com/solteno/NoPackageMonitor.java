/*
 * Robolectric shadow that turns PackageMonitor.register into an empty method, so code that
 * registers a package monitor during a test gets no registration and raises no error.
 */
package com.solteno;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The framework share provider behind the main screens' menu registers a package monitor, which
 * Robolectric cannot do; here that registration does nothing. Named in robolectric.properties.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class NoPackageMonitor {
    @Implementation
    protected void register(Context context, Looper looper, boolean externalStorage) {
    }
}
