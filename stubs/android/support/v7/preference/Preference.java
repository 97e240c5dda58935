/*
 * Stands in for the support library's Preference: one setting of the settings xml (key, title,
 * summary), shown as a row of the preference screen; a tap on the row calls its click listener.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {

    /** Told when the row of a preference is tapped. */
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    private final String key;
    private OnPreferenceClickListener clickListener;

    protected final Context context;
    final PreferenceManager manager;
    final CharSequence title;
    final CharSequence summary;
    /** Its android:defaultValue as text; null when missing. */
    protected final String defaultValue;
    boolean visible = true;

    /**
     * The library's constructors take a Context; this one takes the manager and reads the
     * attributes from the AttributeSet itself.
     */
    protected Preference(PreferenceManager manager, AttributeSet attrs) {
        this.manager = manager;
        context = manager.context;
        key = attrs.getAttributeValue(PreferenceManager.NS, "key");
        title = attr(attrs, "title");
        summary = attr(attrs, "summary");
        CharSequence value = attr(attrs, "defaultValue");
        defaultValue = value == null ? null : value.toString();
    }

    /** An android: attribute: the text it refers to, else its literal value; null when missing. */
    protected CharSequence attr(AttributeSet attrs, String name) {
        int res = attrs.getAttributeResourceValue(PreferenceManager.NS, name, 0);
        return res != 0 ? context.getText(res) : attrs.getAttributeValue(PreferenceManager.NS, name);
    }

    public String getKey() {
        return key;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /** The SharedPreferences it stores to. */
    public SharedPreferences getSharedPreferences() {
        // Always the default file, where the library's uses its manager's preferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Shows or hides its row. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        manager.rebuild();
    }

    /** Its own action on a tap, before the click listener; none here. */
    protected void onClick() {
    }

    /** Builds its row: title and summary. */
    protected LinearLayout row() {
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(16);
        texts.addView(titleView);
        if (summary != null) {
            TextView summaryView = new TextView(context);
            summaryView.setText(summary);
            texts.addView(summaryView);
        }
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Preference.this.onClick();
                if (clickListener != null) {
                    // The listener's result is ignored here; in the library a true result ends the
                    // click, and otherwise it goes on to the preference's intent.
                    clickListener.onPreferenceClick(Preference.this);
                }
            }
        });
        return row;
    }

    /** Adds its row to the list, unless hidden. */
    void addRows(ViewGroup list) {
        if (visible) {
            list.addView(row());
        }
    }

    /** This preference if it has the key, else null. */
    Preference find(String key) {
        return key.equals(this.key) ? this : null;
    }
}
