/*
 * Stands in for the support library's PreferenceCategory: a titled group of preferences, listed
 * under a header row. It also holds the xml's root PreferenceScreen (no title, so no header).
 */
package android.support.v7.preference;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Unlike the support library, where PreferenceScreen is a separate class, this class also serves
 * as the root screen, and removePreference returns void instead of a boolean.
 */
public class PreferenceCategory extends Preference {

    final ArrayList<Preference> children = new ArrayList<>();

    PreferenceCategory(PreferenceManager manager, AttributeSet attrs) {
        super(manager, attrs);
    }

    /** Removes a child, and its row. */
    public void removePreference(Preference preference) {
        children.remove(preference);
        manager.rebuild();
    }

    @Override
    void addRows(ViewGroup list) {
        if (!visible) {
            return;
        }
        if (title != null) {
            TextView header = new TextView(context);
            header.setText(title);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            header.setPadding(padding, padding, padding, padding / 4);
            list.addView(header);
        }
        for (Preference child : children) {
            child.addRows(list);
        }
    }

    @Override
    Preference find(String key) {
        Preference found = super.find(key);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = children.get(i).find(key);
        }
        return found;
    }
}
