/*
 * Stands in for the support library's PreferenceFragmentCompat: a fragment that reads its settings
 * xml into its PreferenceManager and shows one row per preference in a RecyclerView with id list
 * (inside a frame, since a <fragment> tag's id replaces the id of the fragment's root view).
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solteno.doubletapscreenoff.R;

public abstract class PreferenceFragmentCompat extends Fragment {

    private PreferenceManager preferenceManager;

    /** Adds the settings xml through addPreferencesFromResource. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** Reads the settings xml into its PreferenceManager. */
    public void addPreferencesFromResource(int xmlRes) {
        preferenceManager.preferenceScreen = preferenceManager.inflate(xmlRes);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceCategory getPreferenceScreen() {
        return preferenceManager.getPreferenceScreen();
    }

    /** The preference with this key, or null. */
    public Preference findPreference(String key) {
        return preferenceManager.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getContext());
        // The rootKey is always null here, whereas the support library passes the fragment's
        // root-key argument when it has one.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows are plain views added straight to this list; the support library's RecyclerView
        // fills them through an adapter instead.
        RecyclerView list = new RecyclerView(getContext());
        list.setId(R.id.list);
        preferenceManager.list = list;
        preferenceManager.rebuild();
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(list);
        return frame;
    }
}
