/*
 * Two roles share this class. Built with a listener, it connects a Play Billing client, queries
 * owned in-app products and, on each purchase update, stores a bought pro version through
 * PrefsManager and tells the listener whether to show or hide the premium entry; purchase() starts
 * the buy flow. Built without a listener, it keeps one interstitial ad loaded, and show() plays it
 * before running the caller's action, then loads the next. isPremium reads the stored flag, and
 * every ad path checks it, so users of the pro version see no ads.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.List;

import app.recorder.PrefsManager;

/**
 * The pro version: whether it is bought, buying it through Play Billing, and the interstitial ad
 * that users without it see before some actions.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    /**
     * Preference key of the stored flag that isPremium reads.
     */
    public static final String KEY_PURCHASED = "is_pro_version_purchased";
    /**
     * Product id that each purchase's skus are checked against and that the billing flow is
     * launched with.
     */
    public static final String SKU_PRO = "pro_version";

    private final Activity activity;
    private final BillingListener listener;
    private BillingClient billingClient;
    private InterstitialAd interstitialAd;
    /**
     * True while an interstitial request is running, so prepare() never starts a second one.
     */
    private boolean loading;

    /**
     * The interstitial part only; it starts loading an ad at once.
     */
    public BillingHelper(Activity activity) {
        this.activity = activity;
        this.listener = null;
        prepare();
    }

    /**
     * Connects to the store and tells the listener whether the premium entry is to be shown.
     */
    public BillingHelper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Products already owned go through onPurchasesUpdated, so a pro version
                    // bought earlier is stored the same way as a fresh purchase.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, BillingHelper.this::onPurchasesUpdated);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next purchase() finds the client not ready and does nothing.
            }
        });
    }

    public static boolean isPremium(Context context) {
        return PrefsManager.getInstance(context).getBoolean(KEY_PURCHASED, false);
    }

    /**
     * A bought pro version is stored, which hides the ads, and the premium entry is hidden. The
     * stored state is never cleared here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow changes nothing and tells the listener nothing.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending purchases are skipped. Only a completed purchase that holds the pro
                // product sets the flag.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getSkus().contains(SKU_PRO)) {
                    PrefsManager.getInstance(activity).putBoolean(KEY_PURCHASED, true);
                }
            }
        }
        // Decided from the stored flag, so an earlier purchase hides the entry even when this
        // update holds no purchases.
        if (isPremium(activity)) listener.onPremiumHidden();
        else listener.onPremiumShown();
    }

    public void purchase() {
        // Before the connection is up, or after it drops, the request is ignored.
        if (billingClient == null || !billingClient.isReady()) return;
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(SKU_PRO).build());
    }

    public void release() {
        if (billingClient != null) billingClient.endConnection();
    }

    public boolean isReady() {
        return interstitialAd != null;
    }

    public void prepare() {
        // Returns at once when a request is running, an ad is already waiting, or the pro version
        // is bought.
        if (loading || interstitialAd != null || isPremium(activity)) return;
        loading = true;
        InterstitialAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loading = false;
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // The flag is cleared so a later prepare(), such as the one after the next
                        // show(), can try again. Nothing retries on its own.
                        loading = false;
                    }
                });
    }

    /**
     * Shows the loaded interstitial, then runs the callback (which may be null) and loads the next
     * ad. With no ad loaded, or for the pro version, the callback runs at once.
     */
    public void show(Runnable callback) {
        if (interstitialAd == null || isPremium(activity)) {
            if (callback != null) callback.run();
            return;
        }
        // Taken and cleared before showing, so the same ad is never shown twice and prepare() in
        // the dismiss callback may load a new one.
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failed show is handled like a dismissal, so the caller's action still runs and
                // a new ad is requested.
                onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (callback != null) callback.run();
                prepare();
            }
        });
        ad.show(activity);
    }

    /**
     * Like show, then hands the callback whether the pro version is bought. skipAd runs it at once.
     */
    public void showThen(boolean skipAd, PremiumCallback callback) {
        // Premium is read when the Runnable runs, which is after the ad, not when showThen is
        // called.
        Runnable then = () -> callback.onResult(isPremium(activity));
        if (skipAd) then.run();
        else show(then);
    }

    public void checkPremium(boolean skipAd, PremiumCallback callback) {
        showThen(skipAd, callback);
    }

    public interface BillingListener {
        void onPremiumShown();

        void onPremiumHidden();
    }

    public interface PremiumCallback {
        void onResult(boolean premium);
    }
}
