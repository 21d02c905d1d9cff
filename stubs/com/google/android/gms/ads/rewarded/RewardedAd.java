/*
 * Stand-in for the Google Mobile Ads SDK, which this build cannot have: only the members that the
 * app and its own ad helpers call, under the names they call. There is no ad server, so every
 * load reports a failure (no fill) to the callback the caller gave.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAd {

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        // No RewardedAd is ever made; the callback only gets onAdFailedToLoad on the main looper.
        LoadAdError.postNoFill(callback);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    /** Shows the ad; the listener runs once the user has earned the reward. */
    public abstract void show(Activity activity, Runnable onUserEarnedReward);
}
