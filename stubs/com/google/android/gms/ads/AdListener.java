/*
 * Stands in for Google Mobile Ads' AdListener. There is no ad network here, so no callback fires
 * by itself; only a test's own call drives it.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
