/*
 * Stands in for Google Mobile Ads' AdRequest and its Builder (com.google.android.gms.ads.c_2 and
 * c_2.a in the build). There is no ad network here: a request carries nothing and never fills.
 */
package com.google.android.gms.ads;

public class c_2 {
    public static class a {
        /** Builds the request. */
        public c_2 a() {
            return new c_2();
        }
    }
}
