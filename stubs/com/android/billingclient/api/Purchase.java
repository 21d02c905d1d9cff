/*
 * Stand-in for Google Play Billing, which this build cannot have: only what BillingHelper calls.
 * It answers unpaid: a purchase exists only once a test itself has given one with givePurchase.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public int getPurchaseState() {
        // Always PURCHASED here; the library can also report PENDING.
        return PurchaseState.PURCHASED;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
