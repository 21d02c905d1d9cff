/*
 * Stand-in for Google Play Billing, which this build cannot have: only what BillingHelper calls.
 * It answers unpaid: a purchase exists only once a test itself has given one with givePurchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    private static final String STORE = "billing_stand_in";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * The stand-in's own, for tests only: the store now holds a purchase of this product.
     */
    public static void givePurchase(Context context, String sku) {
        Set<String> skus = new HashSet<>(context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getStringSet("purchases", new HashSet<>()));
        skus.add(sku);
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putStringSet("purchases", skus).apply();
    }

    private List<Purchase> getPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getStringSet("purchases", new HashSet<>())) {
            purchases.add(new Purchase(sku));
        }
        return purchases;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once, and setup always reports OK, so onBillingServiceDisconnected is never
        // called; the real client connects to the Play service and can fail.
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        // Ignores skuType and lists every given purchase, where the library answers only for the
        // asked type.
        List<Purchase> owned = getPurchases();
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    /**
     * With no purchase given, the user leaves the flow without paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is unused and no purchase screen opens; a SKU already given comes back OK,
        // where the library answers ITEM_ALREADY_OWNED.
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : getPurchases()) {
            if (purchase.getSkus().contains(params.getSku())) bought.add(purchase);
        }
        if (bought.isEmpty()) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }
}
