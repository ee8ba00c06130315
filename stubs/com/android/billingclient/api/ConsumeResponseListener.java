// Stand-in for Play Billing's ConsumeResponseListener, which can't be had here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
