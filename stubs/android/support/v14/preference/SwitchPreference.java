/*
 * Stands in for the support library's SwitchPreference (android.support.v14.preference): a row with
 * a switch, stored as a boolean under its key (android:defaultValue until set); a tap toggles it.
 */
package android.support.v14.preference;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Switch;

public class SwitchPreference extends Preference {

    private Switch switchView;

    public SwitchPreference(PreferenceManager manager, AttributeSet attrs) {
        super(manager, attrs);
        // Stores the xml's default unless a value is stored already.
        setChecked(getSharedPreferences().getBoolean(getKey(), Boolean.parseBoolean(defaultValue)));
    }

    /** Sets and stores it, and shows it on its row's switch. */
    public void setChecked(boolean checked) {
        // The switch first, so a change listener that sets it again has the last word.
        if (switchView != null) {
            switchView.setChecked(checked);
        }
        getSharedPreferences().edit().putBoolean(getKey(), checked).apply();
    }

    @Override
    protected void onClick() {
        // Toggles the stored value and stores it at once; the library's version asks its change
        // listener first.
        setChecked(!getSharedPreferences().getBoolean(getKey(), false));
    }

    @Override
    protected LinearLayout row() {
        LinearLayout row = super.row();
        switchView = new Switch(context);
        switchView.setChecked(getSharedPreferences().getBoolean(getKey(), false));
        // The row takes the taps.
        switchView.setClickable(false);
        switchView.setFocusable(false);
        row.addView(switchView);
        return row;
    }
}
