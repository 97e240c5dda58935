/*
 * Lazily creates a single ContentProviderPreferences on the first call, keeping that caller's
 * context, and returns the same object on later calls.
 */
package com.solteno.multiprocesspreferences;

import android.content.Context;

public final class MultiProcessPreferencesHolder {
    private static ObservablePreferences instance;

    public static ObservablePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ContentProviderPreferences(context);
        }
        return instance;
    }
}
