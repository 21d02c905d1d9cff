/*
 * Stand-in for the Google Mobile Ads SDK, which this build cannot have: only the members that the
 * app and its own ad helpers call, under the names they call. There is no ad server, so every
 * load reports a failure (no fill) to the callback the caller gave.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class AppOpenAd {

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        // No AppOpenAd is ever made; the callback only gets onAdFailedToLoad, posted to the main
        // looper.
        LoadAdError.postNoFill(callback);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
