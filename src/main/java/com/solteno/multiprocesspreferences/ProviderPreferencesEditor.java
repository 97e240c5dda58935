/*
 * Gives other processes a SharedPreferences.Editor whose changes go through
 * PreferencesProviderPro. Puts and removals are kept in two collections that cancel each other per
 * key. commit replays them as provider deletes and one insert, then forgets them.
 */
package com.solteno.multiprocesspreferences;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects changes and writes them through PreferencesProviderPro: a clear first, then the
 * removals, then the puts, as SharedPreferences.Editor orders them.
 */
public final class ProviderPreferencesEditor implements SharedPreferences.Editor {
    private final Context context;
    private final ContentValues values = new ContentValues();
    /**
     * Keys to delete; a key here is never also present in values.
     */
    private final Set<String> removals = new HashSet<>();
    /**
     * Set by clear and applied before any other change, so puts in the same batch survive it.
     */
    private boolean clear;

    public ProviderPreferencesEditor(Context context) {
        this.context = context;
    }

    public SharedPreferences.Editor putString(String key, String value) {
        removals.remove(key);
        values.put(key, value);
        return this;
    }

    /**
     * The provider carries no string sets.
     */
    public SharedPreferences.Editor putStringSet(String key, Set<String> set) {
        throw new UnsupportedOperationException("putStringSet");
    }

    public SharedPreferences.Editor putInt(String key, int value) {
        removals.remove(key);
        values.put(key, value);
        return this;
    }

    public SharedPreferences.Editor putLong(String key, long value) {
        removals.remove(key);
        values.put(key, value);
        return this;
    }

    public SharedPreferences.Editor putFloat(String key, float value) {
        removals.remove(key);
        values.put(key, value);
        return this;
    }

    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        removals.remove(key);
        values.put(key, value);
        return this;
    }

    public SharedPreferences.Editor remove(String key) {
        // Drops any pending put of the key, so the last call for a key wins.
        values.remove(key);
        removals.add(key);
        return this;
    }

    public SharedPreferences.Editor clear() {
        clear = true;
        return this;
    }

    public boolean commit() {
        ContentResolver resolver = context.getContentResolver();
        Uri baseUri = PreferencesProviderPro.getBaseUri(context);
        if (clear) {
            resolver.delete(baseUri, null, null);
        }
        for (String key : removals) {
            // A one-segment uri, which the provider's delete takes as a single key.
            resolver.delete(baseUri.buildUpon().appendPath(key).build(), null, null);
        }
        if (values.size() > 0) {
            // Sent once to the base uri; the provider stores each value by its class.
            resolver.insert(baseUri, values);
        }
        // Sent changes are forgotten, so the editor can be used again.
        clear = false;
        removals.clear();
        values.clear();
        // Returns true whatever the provider did.
        return true;
    }

    public void apply() {
        // Writes synchronously, the same as commit.
        commit();
    }
}
