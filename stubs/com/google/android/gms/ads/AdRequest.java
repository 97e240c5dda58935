/*
 * Stands in for Google Mobile Ads' AdRequest and its Builder. There is no ad network here: a
 * request carries nothing and never fills.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
