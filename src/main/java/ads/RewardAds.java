/*
 * Keeps at most one rewarded ad loaded for the activity and loads the next one after each is
 * shown. showAd hands the loaded ad over, clears the field so the ad is shown only once, and tells
 * the PremiumCallback whether the user earned the reward. The next load starts when the ad is
 * dismissed. pause() stops further loads, and an ad from a load already running is then dropped.
 */
package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import billing.BillingHelper;

/**
 * Loads one rewarded ad, unless the pro version is bought, and shows it before an action.
 */
public class RewardAds {
    private final Activity activity;
    private RewardedAd rewardedAd;
    private boolean paused;

    public RewardAds(Activity activity) {
        this.activity = activity;
        load();
    }

    private void load() {
        if (paused || BillingHelper.isPremium(activity)) return;
        RewardedAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // An ad that finishes loading after pause() is left unreferenced, so a
                        // later showAd takes the no-ad path.
                        if (!paused) rewardedAd = ad;
                    }
                });
    }

    public boolean isAdLoaded() {
        return rewardedAd != null;
    }

    /**
     * Stops loading: a load that ends later is dropped.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Shows the loaded ad and then runs the callback, with true once the reward was earned. With no
     * ad, when skipAd is set, or for the pro version, the callback runs at once with false.
     */
    public void showAd(boolean skipAd, BillingHelper.PremiumCallback callback) {
        if (skipAd || rewardedAd == null || BillingHelper.isPremium(activity)) {
            callback.onResult(false);
            return;
        }
        // A one-element array lets the reward lambda below set a flag that the dismiss callback
        // reads. It stays false if the reward is never granted.
        final boolean[] earned = {false};
        RewardedAd ad = rewardedAd;
        // Cleared before showing, so a second showAd call during this ad takes the no-ad path
        // instead of showing the same ad twice.
        rewardedAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                callback.onResult(earned[0]);
                load();
            }
        });
        ad.show(activity, () -> earned[0] = true);
    }
}
