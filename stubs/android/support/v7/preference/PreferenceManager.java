/*
 * Stands in for the support library's PreferenceManager: reads a settings xml into preferences that store to the app's default SharedPreferences, and
 * lists them as rows.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Unlike the support library, this manager also parses the xml and draws the rows itself,
 * redrawing every row on each change.
 */
public class PreferenceManager {

    static final String NS = "http://schemas.android.com/apk/res/android";

    /** The root group: the xml's PreferenceScreen, held as a category without a title. */
    PreferenceCategory preferenceScreen;

    final Context context;
    /** The list showing the rows, once the fragment has made its view. */
    RecyclerView list;

    public PreferenceManager(Context context) {
        this.context = context;
    }

    /** The app's default SharedPreferences. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferenceCategory getPreferenceScreen() {
        return preferenceScreen;
    }

    /** The preference with this key, or null. */
    public Preference findPreference(String key) {
        return preferenceScreen == null ? null : preferenceScreen.find(key);
    }

    /**
     * Reads a settings xml: a PreferenceScreen root, PreferenceCategory groups, and
     * SwitchPreference, EditTextPreference, ListPreference and Preference leaves.
     */
    PreferenceCategory inflate(int xmlRes) {
        ArrayList<PreferenceCategory> groups = new ArrayList<>();
        PreferenceCategory root = null;
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                String tag = parser.getName();
                boolean group = "PreferenceScreen".equals(tag) || "PreferenceCategory".equals(tag);
                if (type == XmlPullParser.END_TAG && group) {
                    groups.remove(groups.size() - 1);
                } else if (type == XmlPullParser.START_TAG) {
                    // Any tag other than these five becomes a plain Preference, whereas the
                    // support library's inflater builds the class the tag names and throws
                    // InflateException when it cannot.
                    Preference preference = group ? new PreferenceCategory(this, parser)
                            : "SwitchPreference".equals(tag) ? new SwitchPreference(this, parser)
                            : "EditTextPreference".equals(tag) ? new EditTextPreference(this, parser)
                            : "ListPreference".equals(tag) ? new ListPreference(this, parser)
                            : new Preference(this, parser);
                    if (groups.isEmpty()) {
                        root = (PreferenceCategory) preference;
                    } else {
                        groups.get(groups.size() - 1).children.add(preference);
                    }
                    if (group) {
                        groups.add((PreferenceCategory) preference);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
        return root;
    }

    /** Lists the rows again, after a preference was hidden or removed. */
    void rebuild() {
        if (list != null) {
            list.removeAllViews();
            preferenceScreen.addRows(list);
        }
    }
}
