/*
 * Exposes the app's default SharedPreferences as a ContentProvider, so other processes read and
 * write the same store. Reads take the key and type segments of the uri and answer with a
 * one-column cursor. Insert and update take each value's type from the ContentValues, and delete
 * works on one key or on everything. Each write commits synchronously and then notifies observers
 * on a per-key uri, typed by the value written or removed.
 */
package com.solteno.multiprocesspreferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves the app's default SharedPreferences to other processes. A preference is addressed as
 * content://&lt;package&gt;.preferences/&lt;key&gt;/&lt;type&gt;, the type being one of "boolean",
 * "integer", "long", "float" and "string".
 */
public class PreferencesProviderPro extends ContentProvider {

    public static Uri getBaseUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".preferences/");
    }

    public static Uri getPreferenceUri(Context context, String key, String type) {
        return getBaseUri(context).buildUpon().appendPath(key).appendPath(type).build();
    }

    /**
     * The type name of a stored value, as getPreferenceUri takes it.
     */
    private static String typeOf(Object value) {
        if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Integer) {
            return "integer";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Float) {
            return "float";
        }
        // Anything else, null included, is named string.
        return "string";
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private void notifyChange(String key, Object value) {
        // Observers registered on the base uri with descendants also hear this; a null observer
        // excludes no one.
        getContext().getContentResolver().notifyChange(getPreferenceUri(getContext(), key, typeOf(value)), null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * One column, one row holding the value read as the uri's type (booleans as 1 or 0); no row
     * when the key is not stored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Segment 0 is the key and segment 1 the type; a uri with fewer segments throws here or in
        // the switch.
        String key = uri.getPathSegments().get(0);
        SharedPreferences prefs = preferences();
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        if (prefs.contains(key)) {
            Object value;
            // If the stored type differs from the requested one, the SharedPreferences getter
            // throws ClassCastException.
            switch (uri.getPathSegments().get(1)) {
                case "boolean":
                    // Cursors have no boolean getter, hence the 1 or 0.
                    value = prefs.getBoolean(key, false) ? 1 : 0;
                    break;
                case "integer":
                    value = prefs.getInt(key, 0);
                    break;
                case "long":
                    value = prefs.getLong(key, 0);
                    break;
                case "float":
                    value = prefs.getFloat(key, 0);
                    break;
                default:
                    // Also taken for any unknown type name.
                    value = prefs.getString(key, null);
            }
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    /**
     * Stores every value by its own type, whatever the uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                // Any other class, such as Double, reaches this cast and throws
                // ClassCastException; a null value removes the key, as putString documents.
                editor.putString(key, (String) value);
            }
        }
        // Committed before notifying, so an observer that reads back sees the new values.
        editor.commit();
        for (String key : values.keySet()) {
            // Each notification is typed by the value's class; for example, an Integer put
            // notifies .../key/integer.
            notifyChange(key, values.get(key));
        }
        // Counts the keys sent, whether or not their values changed.
        return values.size();
    }

    /**
     * Removes the key named by the uri's first segment, or every key for the base uri.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        // All stored entries, kept with their values so the notifications below can name each
        // one's type.
        Map<String, ?> removed = preferences().getAll();
        if (!segments.isEmpty()) {
            // Keeps only the named key; when that key is not stored, the map ends up empty and 0
            // is returned.
            removed.keySet().retainAll(Collections.singleton(segments.get(0)));
        }
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : removed.keySet()) {
            editor.remove(key);
        }
        editor.commit();
        for (Map.Entry<String, ?> entry : removed.entrySet()) {
            notifyChange(entry.getKey(), entry.getValue());
        }
        return removed.size();
    }
}
