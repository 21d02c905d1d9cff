/*
 * Stand-in for the Google Mobile Ads SDK, which this build cannot have: only the members that the
 * app and its own ad helpers call, under the names they call. There is no ad server, so every
 * load reports a failure (no fill) to the callback the caller gave.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    /**
     * The stand-in's own: posts the no-fill answer to the main thread, as a load with no ad to
     * give ends.
     */
    public static void postNoFill(AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError()));
    }
}
