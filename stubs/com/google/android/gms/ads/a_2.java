/*
 * Stands in for Google Mobile Ads' AdListener (com.google.android.gms.ads.a_2 in the build).
 * There is no ad network here, so no callback fires by itself; only a test's own call drives it.
 */
package com.google.android.gms.ads;

public class a_2 {
    /** The ad loaded. */
    public void a() {
    }

    /** The ad opened. */
    public void b() {
    }

    /** The ad closed. */
    public void c() {
    }
}
