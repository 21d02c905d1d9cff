/*
 * Stand-in for the Google Mobile Ads SDK, which this build cannot have: only the members that the
 * app and its own ad helpers call, under the names they call. There is no ad server, so every
 * load reports a failure (no fill) to the callback the caller gave.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class NativeAd {

    /**
     * Loads one native ad: the callback gets the ad, and the listener the failure and clicks.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            AdLoadCallback<NativeAd> callback, AdListener listener) {
        // Never calls the callback; only the listener hears, of a no-fill failure.
        LoadAdError.postNoFill(listener);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract void destroy();
}
