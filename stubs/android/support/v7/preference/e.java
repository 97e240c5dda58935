/*
 * Stands in for the support library's PreferenceFragmentCompat (obfuscated
 * android.support.v7.preference.e): a fragment that reads its settings xml into a_5 and shows one
 * row per preference in a RecyclerView with id list (inside a frame, since a <fragment> tag's id
 * replaces the id of the fragment's root view).
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.b.i;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solteno.doubletapscreenoff.R;

public abstract class e extends i {

    /** Its preferences. */
    public h a_5;

    /** Adds the settings xml through c(int). */
    public abstract void b();

    /** Reads the settings xml into a_5. */
    public void c(int xmlRes) {
        a_5.b = a_5.inflate(xmlRes);
    }

    /** The preference with this key, or null. */
    public Preference a(String key) {
        return a_5.a(key);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        a_5 = new h(g());
        b();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(g());
        list.setId(R.id.list);
        a_5.list = list;
        a_5.rebuild();
        FrameLayout frame = new FrameLayout(g());
        frame.addView(list);
        return frame;
    }
}
