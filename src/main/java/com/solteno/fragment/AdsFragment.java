/*
 * Shows one ad in a fragment: the ad view is found in onCreateView, the request is built and
 * loaded in onActivityCreated, and the host activity is notified once it loads. onResume and
 * onPause forward to the ad view's resume and pause, and the activity is stored in
 * onActivityCreated for use in the ad callbacks.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
public class AdsFragment extends Fragment {

    /**
     * Found by id in onCreateView; stays null if the layout has no adView, which skips loading in
     * onActivityCreated.
     */
    private NativeExpressAdView adView;
    private Context context;
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ads_native, container, false);
        adView = (NativeExpressAdView) rootView.findViewById(R.id.adView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to getContext() only when onAttach(Context) has not already stored a context.
        if (context == null) {
            context = getContext();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captured here because the listener below reads this field, not getActivity(), when
        // callbacks arrive.
        this.activity = getActivity();
        if (getView() != null) {
            new StringBuilder("getView() = ").append(getView());
            RecyclerView rView = (RecyclerView) getView().findViewById(R.id.list);
            new StringBuilder("recyclerView = ").append(rView);
            if (rView != null) {
                // Disables nested scrolling on a RecyclerView with id list, if the layout has one.
                rView.setNestedScrollingEnabled(false);
            }
        }

        if (adView != null) {
            // A default request with no extra options.
            AdRequest adRequest  = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // If the activity does not implement AdsHost, or is null, the cast or call
                    // throws and the throwable is swallowed, so the host is simply not told.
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
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onPause() {
        // Pauses the ad before the fragment's own pause, the reverse of the order in onResume.
        adView.pause();
        super.onPause();
    }

    /**
     * Implemented by the hosting activity; onAdReady is called on each onAdLoaded callback.
     */
    public interface AdsHost {
        void onAdReady();
    }
}
