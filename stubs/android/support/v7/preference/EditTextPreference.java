/*
 * Stands in for the support library's EditTextPreference: a row whose tap opens a dialog with a
 * text field (the stored text, else android:defaultValue); OK stores the typed text under its key.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPreference extends Preference {

    EditTextPreference(PreferenceManager manager, AttributeSet attrs) {
        super(manager, attrs);
    }

    @Override
    protected void onClick() {
        final EditText text = new EditText(context);
        text.setText(getSharedPreferences().getString(getKey(), defaultValue));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is stored directly; the library's preference first asks its
                        // change listener.
                        getSharedPreferences().edit().putString(getKey(), text.getText().toString()).apply();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
