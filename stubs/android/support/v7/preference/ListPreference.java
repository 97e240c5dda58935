/*
 * Stands in for the support library's ListPreference: a row whose tap opens a single-choice dialog
 * over android:entries (the stored value, else android:defaultValue, checked); a choice stores the
 * matching android:entryValues item under its key.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.AttributeSet;

import java.util.Arrays;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    ListPreference(PreferenceManager manager, AttributeSet attrs) {
        super(manager, attrs);
        // The arrays are read at construction, so a missing entries or entryValues attribute
        // throws here, while the library's fails only on opening the dialog.
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(PreferenceManager.NS, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(PreferenceManager.NS, "entryValues", 0));
    }

    @Override
    protected void onClick() {
        int checked = Arrays.asList(entryValues).indexOf(getSharedPreferences().getString(getKey(), defaultValue));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSharedPreferences().edit().putString(getKey(), entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
