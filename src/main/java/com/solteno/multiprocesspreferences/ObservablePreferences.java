/*
 * Extends SharedPreferences with registration of ChangeListener objects, a marker interface that
 * declares no methods.
 */
package com.solteno.multiprocesspreferences;

import android.content.SharedPreferences;

public interface ObservablePreferences extends SharedPreferences {
    void addListener(ChangeListener changeListener);

    void removeListener(ChangeListener changeListener);

    interface ChangeListener {
    }
}
