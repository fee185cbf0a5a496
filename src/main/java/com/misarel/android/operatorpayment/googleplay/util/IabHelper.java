/*
 * Wraps the Play Store billing service, which every call reaches through the service field that
 * startSetup's ServiceConnection fills in. queryInventoryAsync and consumeAsync make their remote
 * call on a new thread, then post the result to a main-looper Handler. There flagEndAsync clears
 * the busy flag before the listener runs. launchPurchaseFlow keeps the request code and listener
 * until the activity forwards its onActivityResult to handleActivityResult. flagStartAsync throws
 * while another operation holds the flag, so callers must wait for each listener before starting
 * the next. dispose unbinds and drops the pending purchase listener.
 */
package com.misarel.android.operatorpayment.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API 3): setup binds it, purchases go through
 * the store's buy intent and come back through handleActivityResult, where their signature is
 * checked against the app's public key. One async operation at a time; listeners are called on
 * the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are the helper's own, kept apart from the store's response codes; IabResult
     * counts only 0 as success.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Every service call in this class passes this type, so only one-time in-app items are handled
     * here.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so listeners of the worker-thread operations run on the main
     * thread whatever thread started them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    /**
     * Null until onServiceConnected; set back to null when the service disconnects and in dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Set by flagStartAsync on the calling thread and cleared by flagEndAsync from the posted
     * result or from handleActivityResult.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    /**
     * Together with purchaseListener, this marks a purchase flow in progress; handleActivityResult
     * matches incoming results against it.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Holds the application context, so the helper keeps no activity alive and the binding is
        // not tied to one activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }

    /** Binds the store's billing service; without one the listener hears billing unavailable. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so dispose can unbind with the same connection object.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // asInterface returns null for a null binder, which counts as billing unavailable.
                if (service == null) {
                    listener.onIabSetupFinished(unavailable());
                    return;
                }
                try {
                    // The store's code reaches the listener unchanged; any non-zero code makes the
                    // result a failure.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing not supported."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed: " + e));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // Setting the package makes the intent explicit, which Android requires for bindService on
        // newer releases; it also limits the bind to the Play Store app.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // A false return means no such service could be bound, so the listener hears at once;
        // otherwise the result comes later in onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(unavailable());
        }
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private void flagStartAsync(String operation) {
        // Starting a second operation throws instead of queueing; e.g. calling consumeAsync while
        // an inventory query runs fails at once.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncInProgress = true;
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Public, so a caller can also reset the flag itself.
     */
    public void flagEndAsync() {
        asyncInProgress = false;
        asyncOperation = "";
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The flag is taken before the thread starts, so a second call on the same thread fails
        // right away.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // The continuation token is null, so only the first page of owned purchases is
                    // read.
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    result = new IabResult(response, "Inventory refresh");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Data and signatures are parallel lists matched by index; the loop is skipped
                    // when the store's code is not OK.
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && data != null && i < data.size(); i++) {
                        // Purchases that fail verification are left out without changing the
                        // result's code.
                        if (verify(data.get(i), signatures.get(i))) {
                            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
                        }
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener can start
                        // the next operation, e.g. consume an owned item.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // The flag stays held across the store's purchase screen until handleActivityResult or a
        // failure below clears it.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            // A refusal from the store goes to the listener with its own code and no purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored only once a buy intent exists; the same request code must reach
            // handleActivityResult for the flow to finish.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // An empty fill-in Intent and zero flags run the pending intent unchanged; its result
            // arrives in the activity's onActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            flagEndAsync();
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /** True when the result belongs to the purchase flow in progress, which it then finishes. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving when no flow is pending, are left to the
        // activity.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // The listener and the busy flag are cleared before any outcome is reported, so each
        // result is handled once and the listener may start a consume.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so then resultCode alone decides.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // RESULT_OK with an OK code leads to parsing and verification; RESULT_CANCELED is reported
        // as a user cancel whatever the code; anything else passes on the store's code.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, json);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verify(json, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                // A failed check still hands over the parsed purchase, so the caller can see the
                // sku while the result is a failure.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The token comes from the purchase JSON; consuming it lets the same sku be
                    // bought again.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Checks the store's SHA1withRSA signature of the purchase data against the app's key. */
    private boolean verify(String data, String signature) {
        // With any of these null, the check fails; a helper built with a null key rejects every
        // purchase.
        if (data == null || signature == null || publicKey == null) {
            return false;
        }
        try {
            // The key is decoded on every call from Base64 X.509 SubjectPublicKeyInfo bytes.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON exactly as the store sent it, so
            // the raw string must be checked, not a re-serialized one.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    public void dispose() {
        // Unbinds only once the service has connected.
        if (connection != null && service != null) {
            context.unbindService(connection);
        }
        // With these cleared, later handleActivityResult calls return false and later service
        // calls have no service to use.
        connection = null;
        service = null;
        purchaseListener = null;
    }
}
