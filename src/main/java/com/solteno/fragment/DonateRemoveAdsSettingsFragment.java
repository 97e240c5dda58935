/*
 * A preference screen with two entries, rate and donate, each opening a store page. Preferences
 * are inflated from XML in onCreatePreferences, looked up by key in onViewCreated and given this
 * fragment as click listener in onActivityCreated, so that order is required: the two fields are
 * null until onViewCreated runs. Clicks go through onPreferenceClick to openStore.
 */
package com.solteno.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.doubletapscreenoff.R;

public class DonateRemoveAdsSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

	/**
	 * Set from getContext() in onCreate; the rate branch reads the package name from it.
	 */
	private Context context;

	private Preference ratePreference, donatePreference;
    
    /**
     * Tries the market: scheme first and, if starting that activity throws for any reason, opens
     * the same package page over https instead; both intents carry FLAG_ACTIVITY_NEW_TASK.
     */
    private void openStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable e) {
            new StringBuilder("onOptionsItemSelected: ").append(e.getMessage());
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.ratePreference = findPreference("rate");
        this.donatePreference = findPreference("donate");
    }

    /**
     * Returns false in every case, so the click is not reported as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference != null) {
            new StringBuilder("onPreferenceClick...").append(preference.getKey());
            // Switching on a null String throws NullPointerException, so the key must be set.
            // Keys other than the two below do nothing.
            switch (preference.getKey()) {
                case "rate": {
                    // Rate opens the store page of this app itself; donate opens a fixed other
                    // package.
                    openStore(this.context.getPackageName());
                    break;
                }
                case "donate": {
                    openStore("com.solteno.sensorsforconverpro");
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML resource must define preferences with keys rate and donate, or the lookups in
        // onViewCreated return null.
        addPreferencesFromResource(R.xml.donate_remove_ads_settings);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            new StringBuilder("getView() = ").append(getView());
            RecyclerView rView = (RecyclerView) getView().findViewById(R.id.list);
            new StringBuilder("recyclerView = ").append(rView);
            if (rView != null) {
                // Disables nested scrolling on the list with id list, when the view has one.
                rView.setNestedScrollingEnabled(false);
            }
        }
        // Runs after onViewCreated, where these fields were filled.
        this.ratePreference.setOnPreferenceClickListener(this);
        this.donatePreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
