/*
 * Loads a single native ad through the Mobile Ads SDK, but only when the pro version is not stored
 * as bought, and reports the load, a failure or a click to the Callback. After onAdLoaded, the
 * caller fills a CardView row with populateAd, which shows the ad's headline and body. destroy()
 * must be called when the list goes away. It frees a loaded ad and marks the helper, so a load
 * that finishes later is freed at once and reported to no one.
 */
package ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import billing.BillingHelper;

/**
 * Loads one native ad for a list, unless the pro version is bought, and fills an ad row with it.
 */
public class NativeAdHelper {
    private final Callback callback;
    private NativeAd nativeAd;
    /**
     * Set by destroy(). The load callbacks check it because the request can finish after the owner
     * has dropped this helper.
     */
    private boolean destroyed;

    public NativeAdHelper(Context context, Callback callback) {
        this.callback = callback;
        // For the pro version no request is made, so isAdLoaded stays false and no Callback method
        // ever runs.
        if (BillingHelper.isPremium(context)) return;
        NativeAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                new AdLoadCallback<NativeAd>() {
                    @Override
                    public void onAdLoaded(NativeAd ad) {
                        // The ad arrived after destroy(), so it is freed here and the caller is
                        // not told.
                        if (destroyed) {
                            ad.destroy();
                            return;
                        }
                        nativeAd = ad;
                        callback.onAdLoaded(NativeAdHelper.this);
                    }
                }, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        if (!destroyed) callback.onAdFailedToLoad(NativeAdHelper.this);
                    }

                    @Override
                    public void onAdClicked() {
                        callback.onAdClicked();
                    }
                });
    }

    public boolean isAdLoaded() {
        return nativeAd != null;
    }

    /**
     * Inflates the ad layout into the container and shows the ad's headline and body in its
     * android:id/title and android:id/summary views.
     */
    public void populateAd(CardView container, int layoutRes) {
        // Cleared first so a reused container never keeps an earlier ad's views, even when no ad
        // is loaded and the row stays empty.
        container.removeAllViews();
        if (nativeAd == null) return;
        // Inflated with attachToRoot false so the layout params come from the container, while
        // addView below does the attaching.
        View adView = LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
        ((TextView) adView.findViewById(android.R.id.title)).setText(nativeAd.getHeadline());
        ((TextView) adView.findViewById(android.R.id.summary)).setText(nativeAd.getBody());
        container.addView(adView);
    }

    public void destroy() {
        destroyed = true;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    public interface Callback {
        void onAdClicked();

        void onAdFailedToLoad(@NonNull NativeAdHelper helper);

        void onAdLoaded(@NonNull NativeAdHelper helper);
    }
}
