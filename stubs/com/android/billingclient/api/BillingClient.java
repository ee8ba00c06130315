// Stand-in for Play Billing's BillingClient, which can't be had here. It talks to PlayStore, the
// store stand-in beside it, and calls its listeners on the main thread as the real client does.
// The codes have the real API's values.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Only returns the builder here, and build below never checks it; in Play Billing, build
         * throws IllegalArgumentException when pending purchases were not enabled or no listener
         * was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final boolean installed = PlayStore.isInstalled(context);
        mainHandler.post(() -> {
            ready = installed;
            stateListener.onBillingSetupFinished(new BillingResult(
                    installed ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<SkuDetails> details = ready ? PlayStore.details(params.getSkusList()) : null;
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code), details));
    }

    /** The flow ends through the PurchasesUpdatedListener: paid only when PlayStore lets it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        SkuDetails sku = params.getSkuDetails();
        if (sku == null || !PlayStore.sells(sku.getSku())) {
            postPurchasesUpdated(BillingResponseCode.ITEM_UNAVAILABLE, null);
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        Purchase purchase = PlayStore.pay(context.getPackageName(), params);
        if (purchase == null) {
            postPurchasesUpdated(BillingResponseCode.USER_CANCELED, null);
        } else {
            postPurchasesUpdated(BillingResponseCode.OK, new ArrayList<>(Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<Purchase> purchases = ready ? PlayStore.purchases() : new ArrayList<>();
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(code), purchases));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : PlayStore.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> responseListener.onConsumeResponse(new BillingResult(code), token));
    }

    private void postPurchasesUpdated(final int code, final List<Purchase> purchases) {
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(code), purchases));
    }
}
