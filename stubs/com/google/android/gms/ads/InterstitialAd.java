/*
 * Stands in for Google Mobile Ads' InterstitialAd. A plain stand-in with no ad network behind it:
 * a request never fills, nothing is ever loaded and no listener callback fires by itself; only a
 * test's own call drives the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    /** The listener set by setAdListener; nothing here calls it. */
    AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad: the request never fills. */
    public void loadAd(AdRequest request) {
    }

    /** No ad is ever loaded. */
    public boolean isLoaded() {
        // Always false here, while the real ad turns true once an ad loads.
        return false;
    }

    /** Shows the loaded ad; none is ever loaded, so nothing shows. */
    public void show() {
    }
}
