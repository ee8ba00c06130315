/*
 * These tests drive the billing calls as the engine does, passing IDs as UTF-8 bytes. Each request
 * flag is checked right after the call and again after the main looper is idled, because the
 * store's replies only land once posted work runs. The helpers build on each other: storeChecked
 * queries two products on a fresh activity, and paid adds a completed purchase on top of that.
 */
package jp.co.obnonix.DeltaApp;

import static jp.co.obnonix.DeltaApp.Device.utf8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.util.Base64;

import com.android.billingclient.api.PlayStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Billing as the engine drives it: call, poll the is...() flag, read the results. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Device.start resets the store, so products must be added after it. The list also carries an
     * empty entry and a trailing comma, and both real products still get prices.
     */
    private static DeltaActivity storeChecked() {
        Device.install(Device.PLAY_STORE);
        DeltaActivity activity = Device.start().get();
        PlayStore.addProduct("gem100", 120_000_000L, "¥120", "JPY");
        PlayStore.addProduct("gem500", 1_990_000L, "$1.99", "USD");
        activity.requestStoreCheck(utf8("gem100,,gem500,"));
        Device.idle();
        return activity;
    }

    /**
     * The store check must come first, because buying before it fails at once. The arguments are
     * product ID, transaction ID and user ID.
     */
    private static DeltaActivity paid() {
        DeltaActivity activity = storeChecked();
        PlayStore.allowPayments(true);
        activity.requestAddPayment(utf8("gem100"), utf8("tx1"), utf8("user1"));
        Device.idle();
        return activity;
    }

    /**
     * getBillingJson returns Base64; decoding it gives the purchase JSON, or "" when no purchase
     * is held.
     */
    private static String json(DeltaActivity activity) {
        return new String(Base64.decode(activity.getBillingJson(), Base64.DEFAULT));
    }

    /**
     * This test uses create() alone, not Device.start, so setup can be seen in flight before the
     * looper runs. A second startBillingSetup after setup has finished starts no new round.
     */
    @Test
    public void setupConnectsAtStartOnce() {
        Device.install(Device.PLAY_STORE);
        DeltaActivity activity = Robolectric.buildActivity(
                com.valvirio.android_googleplay.DFFOperaOmniaj.DeltaActivity.class).create().get();
        assertTrue(activity.isProcessingSetupBilling());
        assertFalse(activity.isProcessedSetupBilling());
        Device.idle();
        assertFalse(activity.isProcessingSetupBilling());
        assertTrue(activity.isProcessedSetupBilling());
        activity.startBillingSetup();
        assertFalse(activity.isProcessingSetupBilling());
    }

    /**
     * Worked example: 120_000_000 micros reads as 120 and 1_990_000 micros reads as 1, so the
     * fraction is dropped. Before the check, and for unknown IDs, the price is -1 and the strings
     * are null.
     */
    @Test
    public void storeCheckGivesEachProductsPrices() {
        Device.install(Device.PLAY_STORE);
        DeltaActivity activity = Device.start().get();
        assertEquals(-1, activity.getPrice(utf8("gem100")));
        assertNull(activity.getPriceString(utf8("gem100")));
        PlayStore.addProduct("gem100", 120_000_000L, "¥120", "JPY");
        PlayStore.addProduct("gem500", 1_990_000L, "$1.99", "USD");
        activity.requestStoreCheck(utf8("gem100,,gem500,"));
        assertTrue(activity.isProcessingStoreCheck());
        Device.idle();
        assertFalse(activity.isProcessingStoreCheck());
        assertEquals(120, activity.getPrice(utf8("gem100")));
        assertArrayEquals(utf8("¥120"), activity.getPriceString(utf8("gem100")));
        assertArrayEquals(utf8("JPY"), activity.getPriceLocalString(utf8("gem100")));
        assertEquals(1, activity.getPrice(utf8("gem500")));
        assertArrayEquals(utf8("USD"), activity.getPriceLocalString(utf8("gem500")));
        assertEquals(-1, activity.getPrice(utf8("gem999")));
        assertNull(activity.getPriceLocalString(utf8("gem999")));
    }

    /**
     * Without allowPayments the purchase never completes: billing stops with error 3, and no JSON
     * or transaction ID is kept.
     */
    @Test
    public void unpaidPurchaseEndsCancelled() {
        DeltaActivity activity = storeChecked();
        activity.requestAddPayment(utf8("gem100"), utf8("tx1"), utf8("user1"));
        assertTrue(activity.isBilling());
        Device.idle();
        assertFalse(activity.isBilling());
        assertEquals(3, activity.getErrorNo());
        assertEquals("", json(activity));
        assertArrayEquals(new byte[0], activity.getBillingTransactionID());
    }

    /**
     * A completed purchase gives error 0 and state 0, keeps the caller's transaction ID, and puts
     * the user ID in the purchase JSON's account ID field.
     */
    @Test
    public void paidPurchaseHoldsItsData() throws Exception {
        DeltaActivity activity = paid();
        assertFalse(activity.isBilling());
        assertEquals(0, activity.getErrorNo());
        assertEquals(0, activity.getPurchaseState());
        assertArrayEquals(utf8("tx1"), activity.getBillingTransactionID());
        JSONObject purchase = new JSONObject(json(activity));
        assertEquals("user1", purchase.getString("obfuscatedAccountId"));
        assertEquals("gem100", purchase.getString("productId"));
        assertTrue(activity.getBillingSignature().length > 0);
        assertArrayEquals(utf8("gem100"), activity.getBillingSku());
    }

    /**
     * ClearBillingData empties the held result first, so anything read afterwards comes from the
     * check. The second activity starts from a reset store, so its check finds nothing.
     */
    @Test
    public void checkPaymentFindsTheUnconsumedPurchase() {
        DeltaActivity activity = paid();
        activity.ClearBillingData();
        activity.requestCheckPayment();
        assertTrue(activity.isCheckConsume());
        Device.idle();
        assertFalse(activity.isCheckConsume());
        assertArrayEquals(utf8("tx1"), activity.getBillingTransactionID());
        assertTrue(json(activity).contains("gem100"));

        DeltaActivity none = storeChecked();
        none.requestCheckPayment();
        Device.idle();
        assertEquals("", json(none));
    }

    /**
     * Once consumed, the purchase from paid no longer shows up in a payment check.
     */
    @Test
    public void consumedPurchaseNoLongerComesBack() {
        DeltaActivity activity = paid();
        assertTrue(activity.ConsumeItem());
        assertTrue(activity.isConsuming());
        Device.idle();
        assertFalse(activity.isConsuming());
        activity.requestCheckPayment();
        Device.idle();
        assertEquals("", json(activity));
    }

    /**
     * Buying before any store check fails at once with 4. An unknown product fails with 2 after
     * the looper runs, and no active network fails at once with 4.
     */
    @Test
    public void failuresSetTheirErrorNumbers() {
        Device.install(Device.PLAY_STORE);
        DeltaActivity unchecked = Device.start().get();
        unchecked.requestAddPayment(utf8("gem100"), utf8("tx1"), utf8("user1"));
        assertFalse(unchecked.isBilling());
        assertEquals(4, unchecked.getErrorNo());

        DeltaActivity checked = storeChecked();
        checked.requestAddPayment(utf8("gem999"), utf8("tx1"), utf8("user1"));
        Device.idle();
        assertFalse(checked.isBilling());
        assertEquals(2, checked.getErrorNo());

        shadowOf(checked.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        checked.requestAddPayment(utf8("gem100"), utf8("tx1"), utf8("user1"));
        assertFalse(checked.isBilling());
        assertEquals(4, checked.getErrorNo());

        // The package removal outlasts the next Device.start, which reinstalls nothing. Without
        // the store, each billing call here refuses to start and the error is 2.
        shadowOf(checked.getPackageManager()).deletePackage(Device.PLAY_STORE);
        DeltaActivity noStore = Device.start().get();
        assertFalse(noStore.isProcessedSetupBilling());
        noStore.requestStoreCheck(utf8("gem100"));
        assertFalse(noStore.isProcessingStoreCheck());
        noStore.requestCheckPayment();
        assertFalse(noStore.isCheckConsume());
        assertFalse(noStore.ConsumeItem());
        assertEquals(2, noStore.getErrorNo());
    }
}
