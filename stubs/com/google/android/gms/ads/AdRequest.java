/*
 * Stand-in for the Google Mobile Ads SDK, which this build cannot have: only the members that the
 * app and its own ad helpers call, under the names they call. There is no ad server, so every
 * load reports a failure (no fill) to the callback the caller gave.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
