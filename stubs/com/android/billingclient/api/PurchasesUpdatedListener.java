/*
 * Stand-in for Google Play Billing, which this build cannot have: only what BillingHelper calls.
 * It answers unpaid: a purchase exists only once a test itself has given one with givePurchase.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
