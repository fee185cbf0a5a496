/*
 * Tests the Google Play backend of OPPaymentClient against a fake in-app billing service. Store is
 * bound through Robolectric's bindService shadow; it records the developer payload sent with each
 * buy intent and every purchase token consumed. purchase() builds the result intent a store would
 * return and signs its JSON with an RSA key made per test. The helper is rebuilt with that key's
 * public half, so a signature check can be made to pass or fail on purpose. Results are fed back
 * either through OPPaymentClient.onActivityResult or through the Thai game activity's own
 * onActivityResult.
 */
package com.misarel.android.operatorpayment.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.misarel.android.PlatformConnection;
import com.misarel.android.operatorpayment.OPPaymentClient;
import com.misarel.android.operatorpayment.PaymentParamConstants;
import com.misarel.android.operatorpayment.googleplay.util.IabHelper;
import com.misarel.android.share.facebook.FacebookAgent;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.androidbubble.AndroidBubbleActivity;
import com.misarel.androidbubble.StartupConfig;
import com.misarel.testutil.Calls;
import com.misarel.testutil.MainLooper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayPaymentTest {

    /** The test's own store: answers a buy intent, then consumes what was bought. */
    static class Store extends IInAppBillingService.Stub {
        /**
         * Purchase tokens passed to consumePurchase, in call order, used to count consumptions.
         */
        final List<String> consumed = new ArrayList<>();
        /**
         * The last developer payload the backend sent; volatile so the test thread sees the latest
         * value whichever thread called getBuyIntent.
         */
        volatile String payload;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the billing API's OK response code, so setup finds billing supported.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            payload = developerPayload;
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // The pending intent's target is never used, because the test delivers the purchase
            // result itself.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Answers OK with no purchase lists, so the store reports nothing already owned.
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(activity);
    }

    /**
     * Reads the static backend and casts it; a ClassCastException here means init chose a backend
     * other than Google Play.
     */
    private static GoogleplayPayment backend() throws Exception {
        Field field = OPPaymentClient.class.getDeclaredField("payment");
        field.setAccessible(true);
        return (GoogleplayPayment) field.get(null);
    }

    @Test
    public void withoutAStoreSetupFailsAndBuyAnswersNine() throws Exception {
        // No Store is bound in this test, so setup fails: iabSetUp stays false, buy answers code
        // 9, and onDestroy leaves mHelper null.
        OPPaymentClient.init(activity, "th_TH");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!backend().iabSetUp);
        Calls calls = new Calls();
        new OPPaymentClient().buy(Map.of(PaymentParamConstants.GOOGLE_SKU, "gem"), calls);
        assertEquals("gl error 9 iab not set up", calls.await(1));
        OPPaymentClient.onDestroy();
        assertNull(backend().mHelper);
    }

    private static Intent purchase(KeyPair keys, String payload) throws Exception {
        // The signature covers exactly these UTF-8 bytes, so altering the JSON or the signature
        // makes verification fail.
        String json = "{\"productId\":\"gem\",\"purchaseToken\":\"tok\",\"developerPayload\":\"" + payload + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    @Test
    public void aServedStorePurchaseIsCheckedByPayloadAndConsumed() throws Exception {
        Store store = new Store();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "BillingService"), store);
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        OPPaymentClient.init(activity, "th_TH");
        shadowOf(Looper.getMainLooper()).idle();
        GoogleplayPayment payment = backend();
        assertTrue(payment.iabSetUp);
        // The store signs with the test's key, so the helper is given its public half.
        payment.mHelper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // Setup is run again for the replacement helper, and idling lets the service bind and the
        // setup callback complete.
        payment.mHelper.startSetup(result -> { });
        shadowOf(Looper.getMainLooper()).idle();
        OPPaymentClient client = new OPPaymentClient();

        Calls paid = new Calls();
        client.buy(Map.of(PaymentParamConstants.GOOGLE_SKU, "gem"), paid);
        // Echoing store.payload makes the purchase match the open order; the order id reported is
        // that same payload, and token "tok" is consumed.
        OPPaymentClient.onActivityResult(activity, GoogleplayPayment.RC_REQUEST, Activity.RESULT_OK, purchase(keys, store.payload));
        assertEquals("gl success", paid.await(1));
        assertEquals(store.payload, paid.orderId());
        assertEquals(List.of("tok"), store.consumed);

        Calls stale = new Calls();
        client.buy(Map.of(PaymentParamConstants.GOOGLE_SKU, "gem"), stale);
        // Correctly signed, but the payload does not match the open order, so the backend rejects
        // it as failing authenticity and does not consume it.
        OPPaymentClient.onActivityResult(activity, GoogleplayPayment.RC_REQUEST, Activity.RESULT_OK, purchase(keys, "older-order"));
        assertTrue(stale.await(1).endsWith("Authenticity verification failed."));

        Calls forged = new Calls();
        client.buy(Map.of(PaymentParamConstants.GOOGLE_SKU, "gem"), forged);
        // The replaced signature "AAAA" does not verify against the public key, so the helper
        // reports failure code 1.
        Intent data = purchase(keys, store.payload).putExtra("INAPP_DATA_SIGNATURE", "AAAA");
        OPPaymentClient.onActivityResult(activity, GoogleplayPayment.RC_REQUEST, Activity.RESULT_OK, data);
        assertTrue(forged.await(1).startsWith("gl error 1 IabResult: Signature verification failed"));

        Calls cancelled = new Calls();
        client.buy(Map.of(PaymentParamConstants.GOOGLE_SKU, "gem"), cancelled);
        // A cancelled result with null data fails as "Null data"; across all four orders only the
        // first purchase was consumed.
        OPPaymentClient.onActivityResult(activity, GoogleplayPayment.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.await(1).startsWith("gl error 1 IabResult: Null data"));
        assertEquals(1, store.consumed.size());
    }

    @Test
    public void theThaiGameActivityHandsAPurchaseResultToGooglePlay() throws Exception {
        Store store = new Store();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "BillingService"), store);
        // The private static platform is set to th_TH by reflection before the game activity is
        // built.
        Field platform = StartupConfig.class.getDeclaredField("platformForSharePayment");
        platform.setAccessible(true);
        platform.set(null, "th_TH");
        // MainActivityHolder's static flags are preset before building, so the activity's start
        // does not depend on values left by other tests.
        MainActivityHolder.isExternalLibLoaded = true;
        MainActivityHolder.numAndroidBubbleActivityCreate = 0;
        AndroidBubbleActivity game = Robolectric.buildActivity(AndroidBubbleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Field connect = PlatformConnection.class.getDeclaredField("connect");
        connect.setAccessible(true);
        // The th_TH start sets a FacebookAgent as PlatformConnection's private "connect".
        assertTrue(connect.get(PlatformConnection.getInstance()) instanceof FacebookAgent);
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        GoogleplayPayment payment = backend();
        payment.mHelper = new IabHelper(game, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        payment.mHelper.startSetup(result -> { });
        shadowOf(Looper.getMainLooper()).idle();

        Calls paid = new Calls();
        new OPPaymentClient().buy(Map.of(PaymentParamConstants.GOOGLE_SKU, "gem"), paid);
        // The result goes to the game activity itself; success plus the consumed token show it
        // forwarded the result to the Google Play backend.
        game.onActivityResult(GoogleplayPayment.RC_REQUEST, Activity.RESULT_OK, purchase(keys, store.payload));
        assertEquals("gl success", paid.await(1));
        assertEquals(List.of("tok"), store.consumed);
    }
}
