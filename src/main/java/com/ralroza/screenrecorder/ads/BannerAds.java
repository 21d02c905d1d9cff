/*
 * Vertical container that shows one adaptive anchored banner sized to the current window width,
 * loading it on construction unless the user is premium. The banner stays hidden while a request
 * is in flight and shows only after a load succeeds while ads are enabled. A first failed load
 * triggers one retry, and closing an ad loads a fresh one. Callers drive the lifecycle through
 * pause, resume and destroy, and toggle visibility with setShowAds.
 */
package com.ralroza.screenrecorder.ads;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import billing.BillingHelper;

public class BannerAds extends LinearLayout {
    private AdView adView;
    private boolean showAds = true;
    /**
     * Set on the first failed load and never reset, so failures retry only once for the view's
     * lifetime.
     */
    private boolean loadFailed;
    /**
     * Once set, loadAd and onAdLoaded do nothing, so late callbacks cannot reload or show the ad.
     */
    private boolean destroyed;

    public BannerAds(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        loadAdsIfNeeded();
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            // Device is using APIs 30 and above
            width = bounds.width();
        } else {
            // Device is using APIs 29 and below
            width = widthPixels;
        }

        // Pixels are divided by density to get dp, e.g. 1080 px at density 2.75 gives 392 dp after
        // truncation.
        int adWidth = (int) (width / displayMetrics.density);

        // Create an ad size using a dp value.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    private void loadAd() {
        if (!showAds || destroyed)
            return;

        // The AdView is created and added once; later calls reuse it and only issue a new request.
        if (adView == null) {
            adView = new AdView(getContext());
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(getAdSize());
            this.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    if (!loadFailed) {
                        loadFailed = true;
                        loadAd();
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (destroyed)
                        return;

                    if (showAds) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        // Hidden until onAdLoaded shows it.
        adView.setVisibility(GONE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void loadAdsIfNeeded() {
        // Premium users get no request; setShowAds also routes through here, so re-enabling ads
        // never loads for them.
        if (!BillingHelper.isPremium(getContext())) {
            loadAd();
        }
    }

    public void destroy() {
        destroyed = true;

        if (adView != null) {
            adView.destroy();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
        if (adView != null) {
            // Shows or hides the existing banner at once; with showAds false, loadAd returns early
            // and makes no new request.
            adView.setVisibility(showAds ? VISIBLE : GONE);
        }

        loadAdsIfNeeded();
    }
}
