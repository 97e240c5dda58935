/*
 * Stands in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads.h in the build).
 * A plain stand-in with no ad network behind it: a request never fills, nothing is ever loaded
 * and no listener callback fires by itself; only a test's own call drives the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class h {
    /** Its a() tells whether an ad is loaded. */
    public final Loaded a = new Loaded();
    /** The listener set by a(a_2); nothing here calls it. */
    a_2 listener;

    public h(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad: the request never fills. */
    public void a(c_2 request) {
    }

    /** Shows the loaded ad; none is ever loaded, so nothing shows. */
    public void a() {
    }

    public static final class Loaded {
        public boolean a() {
            return false;
        }
    }
}
