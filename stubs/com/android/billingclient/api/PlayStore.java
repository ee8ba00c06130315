// Stand-in for the Play Store app and Google's billing servers, which can't be had here. It sells
// only what a test's own addProduct call put in it, and it answers every purchase flow unpaid
// unless a test's own allowPayments(true) call lets it be paid. It is there only when the package
// com.android.vending is installed on the device.
package com.android.billingclient.api;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {

    static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> unconsumed = new LinkedHashMap<>();
    private static boolean paymentsAllowed = false;

    private PlayStore() {
    }

    public static synchronized void addProduct(String sku, long priceAmountMicros, String price, String currencyCode) {
        try {
            products.put(sku, new SkuDetails(new JSONObject()
                    .put("productId", sku)
                    .put("type", BillingClient.SkuType.INAPP)
                    .put("price", price)
                    .put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currencyCode)
                    .toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void allowPayments(boolean allowed) {
        paymentsAllowed = allowed;
    }

    /** Empties the store: no products, no purchases, payments refused. */
    public static synchronized void reset() {
        products.clear();
        unconsumed.clear();
        paymentsAllowed = false;
    }

    static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static synchronized List<SkuDetails> details(List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                found.add(products.get(sku));
            }
        }
        return found;
    }

    static synchronized boolean sells(String sku) {
        return products.containsKey(sku);
    }

    /** Returns the paid purchase, or null when the buyer did not pay. */
    static synchronized Purchase pay(String packageName, BillingFlowParams params) {
        if (!paymentsAllowed) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + token)
                    .put("packageName", packageName)
                    .put("productId", params.getSkuDetails().getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                    .put("obfuscatedProfileId", params.getObfuscatedProfileId())
                    .put("acknowledged", false)
                    .toString();
            Purchase purchase = new Purchase(json, sign(json));
            // Held until consume, with nothing here to refund it, unlike the Play Store, which
            // refunds a purchase left unacknowledged for three days.
            unconsumed.put(token, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(unconsumed.values());
    }

    static synchronized boolean consume(String token) {
        return unconsumed.remove(token) != null;
    }

    /** A digest of the purchase data; the real store signs it with the app's key pair instead. */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
