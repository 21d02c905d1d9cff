/*
 * Stand-in for Google Play Billing, which this build cannot have: only what BillingHelper calls.
 * It answers unpaid: a purchase exists only once a test itself has given one with givePurchase.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
