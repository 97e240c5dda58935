package com.solteno.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.i;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.solteno.doubletapscreenoff.R;

/**
 * Shows a native express ad and tells the hosting activity through AdsHost when the listener's
 * onAdLoaded() fires.
 */
public class AdsFragment extends i {

    private NativeExpressAdView adView;
    private Context context;
    private Activity activity;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ads_native, container, false);
        adView = (NativeExpressAdView) rootView.findViewById(R.id.adView);
        return rootView;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        this.context = context;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Falls back to g() only when a(Context) has not already stored a context.
        if (context == null) {
            context = g();
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
    }

    @Override
    public void c() {
        super.c();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        this.activity = h();
        // Turns off nested scrolling on the view with id list, if the root view has one.
        if (P != null) {
            new StringBuilder("getView() = ").append(P);
            RecyclerView rView = (RecyclerView) P.findViewById(R.id.list);
            new StringBuilder("recyclerView = ").append(rView);
            if (rView != null) {
                rView.setNestedScrollingEnabled(false);
            }
        }

        // adView is null when the layout has no R.id.adView. In that case no request is made and
        // no listener is set.
        if (adView != null) {
            AdRequest adRequest  = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The cast fails unless the activity implements AdsHost. That failure, and a
                    // null activity, are caught here and dropped.
                    try {
                        ((AdsHost) activity).onAdReady();
                    } catch (Throwable e) {
                        new StringBuilder("onAdLoaded: ").append(e.getMessage());
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    try {
                        Activity activity = AdsFragment.this.activity;
                    } catch (Throwable e) {
                        new StringBuilder("onAdClosed: ").append(e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void p() {
        super.p();
        adView.resume();
    }

    @Override
    public void q() {
        adView.pause();
        super.q();
    }

    /**
     * Implemented by an activity that wants to know when the ad is ready.
     */
    public interface AdsHost {
        void onAdReady();
    }
}
