/*
 * Reads preference values from a content provider through the SharedPreferences interface. Each
 * typed getter builds a per-key URI from the key and a type name, queries the provider, and
 * returns the first column of the first row. It falls back to the caller's default when the cursor
 * is null or empty. Writes go through a separate editor object built from the same context. The
 * constructor registers a content observer on the provider's base URI and keeps ChangeListener
 * objects in a list of weak references.
 */
package com.solteno.multiprocesspreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ContentProviderPreferences implements ObservablePreferences {
    /**
     * Used to reach the content resolver on each read and to build each new editor.
     */
    private final Context context;
    /**
     * Held through weak references, so registering a listener does not keep it from being garbage
     * collected; cleared entries stay in the list.
     */
    private final List<WeakReference<ChangeListener>> listeners;

    private final class ProviderChangeObserver extends ContentObserver {
        ProviderChangeObserver() {
            // The no-argument Handler binds to the Looper of the constructing thread, so this
            // object must be created on a thread that has one, such as the main thread.
            super(new Handler());
        }
        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            for (WeakReference<ChangeListener> listenerRef : ContentProviderPreferences.this.listeners) {
                listenerRef.get();
            }
        }
        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A URI with fewer than two path segments makes get throw, and the catch below absorbs
            // it, so no listener is visited.
            if (uri != null) {
                try {
                    uri.getPathSegments().get(0);
                    uri.getPathSegments().get(1);
                    for (WeakReference<ChangeListener> listenerRef : ContentProviderPreferences.this.listeners) {
                        listenerRef.get();
                    }
                } catch (Throwable e) {
                    new StringBuilder().append(e.getMessage());
                }
            }
        }
    }

    ContentProviderPreferences(Context context) {
        this.context = context;
        this.listeners = new ArrayList();
        // Passing true delivers changes for any URI below the base URI, not only for the base URI
        // itself.
        context.getContentResolver().registerContentObserver(PreferencesProviderPro.getBaseUri(context), true, new ProviderChangeObserver());
    }

    public final void addListener(ChangeListener listener) {
        if (listener != null) {
            // There is no duplicate check, so adding the same listener twice stores two entries.
            this.listeners.add(new WeakReference(listener));
        }
    }

    public final void removeListener(ChangeListener listener) {
        if (listener != null) {
            // WeakReference has no value equality, so match on the referent
            for (Iterator<WeakReference<ChangeListener>> iterator = this.listeners.iterator(); iterator.hasNext();) {
                // Every entry pointing to this listener is removed, and entries whose referent was
                // collected never match.
                if (iterator.next().get() == listener) {
                    iterator.remove();
                }
            }
        }
    }

    public final boolean contains(String str) {
        return false;
    }

    public final Editor edit() {
        // Each call returns a fresh editor that holds no reference to this object.
        return new ProviderPreferencesEditor(this.context);
    }

    public final Map<String, ?> getAll() {
        return new HashMap();
    }

    public final boolean getBoolean(String key, boolean defValue) {
        // The value is read as an integer: a stored 1 gives true and 0 gives false, and any value
        // above zero counts as true. A null cursor or one with no rows leaves defValue unchanged.
        Cursor c = this.context.getContentResolver().query(PreferencesProviderPro.getPreferenceUri(this.context, key, "boolean"), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                defValue = c.getInt(0) > 0;
            }
            c.close();
        }
        return defValue;
    }

    public final float getFloat(String key, float defValue) {
        Cursor c = this.context.getContentResolver().query(PreferencesProviderPro.getPreferenceUri(this.context, key, "float"), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                defValue = c.getFloat(0);
            }
            c.close();
        }
        return defValue;
    }

    public final int getInt(String key, int defValue) {
        // The type name sent for int values is integer, not int.
        Cursor c = this.context.getContentResolver().query(PreferencesProviderPro.getPreferenceUri(this.context, key, "integer"), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                defValue = c.getInt(0);
            }
            c.close();
        }
        return defValue;
    }

    public final long getLong(String key, long defValue) {
        Cursor c = this.context.getContentResolver().query(PreferencesProviderPro.getPreferenceUri(this.context, key, "long"), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                defValue = c.getLong(0);
            }
            c.close();
        }
        return defValue;
    }

    public final String getString(String key, String defValue) {
        Cursor c = this.context.getContentResolver().query(PreferencesProviderPro.getPreferenceUri(this.context, key, "string"), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                defValue = c.getString(0);
            }
            c.close();
        }
        return defValue;
    }

    public final Set<String> getStringSet(String str, Set<String> set) {
        return new HashSet();
    }

    @Deprecated
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    }

    @Deprecated
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    }
}
