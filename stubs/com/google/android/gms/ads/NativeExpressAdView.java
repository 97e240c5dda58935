/*
 * Stands in for Google Mobile Ads' NativeExpressAdView, an empty view here. A plain stand-in with
 * no ad network behind it: a request never fills, nothing is ever loaded and no listener callback
 * fires by itself; only a test's own call drives the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows nothing and never loads, whereas the real view loads and displays an ad.
 */
public class NativeExpressAdView extends FrameLayout {
    /** The listener set by setAdListener; nothing here calls it. */
    AdListener listener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads an ad: the request never fills. */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void resume() {
    }

    public void pause() {
    }
}
