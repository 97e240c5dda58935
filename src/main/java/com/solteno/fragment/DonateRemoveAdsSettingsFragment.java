package com.solteno.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.e;
import android.support.v7.preference.h;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.doubletapscreenoff.R;

public class DonateRemoveAdsSettingsFragment extends e implements Preference.d {

	private Context context;

	private Preference ratePreference, donatePreference;
    
    /**
     * Tries the market: scheme first. If that launch throws, it opens the web listing instead. A
     * throw from the fallback is not caught here. NEW_TASK is added to both intents.
     */
    private void openStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a(intent);
        } catch (Throwable e) {
            new StringBuilder("onOptionsItemSelected: ").append(e.getMessage());
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a(intent);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.a(inflater, container, savedInstanceState);
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // The context stored here is what the "rate" click reads for the package name.
        this.context = g();
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // Looks up the preferences by the keys "rate" and "donate". If a key is missing, its field
        // stays null and assigning the click handler later throws.
        h preferenceManager = this.a_5;
        this.ratePreference = preferenceManager.a("rate");
        this.donatePreference = preferenceManager.a("donate");
    }

    @Override
    public boolean a(Preference preference) {
        if (preference != null) {
            new StringBuilder("onPreferenceClick...").append(preference.p);
            // Switching on a null String throws NullPointerException, so preference.p must be set.
            // Keys other than the two below do nothing.
            switch (preference.p) {
                case "rate": {
                    openStore(this.context.getPackageName());
                    break;
                }
                case "donate": {
                    // Opens the listing of a different package, not this app's.
                    openStore("com.solteno.sensorsforconverpro");
                    break;
                }
                default:
                    break;
            }
        }
        // Returns false for every preference.
        return false;
    }

    @Override
    public void b() {
        c(R.xml.donate_remove_ads_settings);
    }

    @Override
    public void c() {
        super.c();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        if (P != null) {
            new StringBuilder("getView() = ").append(P);
            RecyclerView rView = (RecyclerView) P.findViewById(R.id.list);
            new StringBuilder("recyclerView = ").append(rView);
            if (rView != null) {
                rView.setNestedScrollingEnabled(false);
            }
        }
        // Makes this fragment the click handler for both preferences. Both lookups must have
        // succeeded.
        this.ratePreference.m_2 = this;
        this.donatePreference.m_2 = this;
    }

    @Override
    public void p() {
        super.p();
    }
}
