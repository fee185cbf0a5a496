/*
 * Implements Google Play in-app billing through IabHelper. The constructor starts helper setup on
 * the UI thread, and buy can proceed only after that setup succeeds. buy records the caller's
 * callback, uses a fresh order id as the developer payload and launches the purchase flow. The
 * result returns through onActivityResult into the purchase listener, which checks the payload and
 * consumes in-app items; the consume listener then reports success. Every outcome passes through
 * safeInvokeCallback, which delivers it on the GL thread and clears the stored callback. onDestroy
 * disposes the helper, and the listeners report cancel when they find it gone.
 */
package com.misarel.android.operatorpayment.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.android.operatorpayment.PaymentParamConstants;
import com.misarel.android.operatorpayment.googleplay.util.IabHelper;
import com.misarel.android.operatorpayment.googleplay.util.IabResult;
import com.misarel.android.operatorpayment.googleplay.util.Inventory;
import com.misarel.android.operatorpayment.googleplay.util.Purchase;
import com.misarel.android.utils.InvokeCallback;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GoogleplayPayment implements OPPayment {
	// Debug tag, for logging
	private static final String TAG = "GoogleplayPayment";

	// The helper object
	IabHelper mHelper;
	/**
	 * Must be a Cocos2dxActivity, because the constructor casts the context to it and results are
	 * posted with its runOnGLThread.
	 */
	private Cocos2dxActivity mainActivity;
	/**
	 * Set by the setup callback and read by buy. It stays false if setup fails, so every buy then
	 * ends with error 9.
	 */
	boolean iabSetUp = false;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAonGijzPNZ10cNDBEetJJQ8FcAfqK6450Yz66VW6Br8MWe7mq1EP7z2KlNqPB5SMorU2aUtVXpxy2yk5DcxM8pwtlAHyemQy5fflJPL07rzr+FyOfy7kI79EN5PCTDYOQYQwxTCbvPGcmOEtXKBOAS0hoGnJJ8CI+0fEBlF6gm47E8Uau1CeOVnGPSE8Ik9By0fdTRiJOxLmg0KIh3pgorFsXVW/AHfajX/Hb73RB015bfafRg5LKQS3Kv4vn1dVX0eP6R4aG0t6JrJnl1rYgZ/ED1fpUeiSh+vqA0KCk5npUQnHskJ8JxoOy7H8AVXj9SN4XvwbsHmBX9JGijaRULQIDAQAB";
	private final Map<String, String> extraInfo;
	/**
	 * Holds the callback of the purchase in progress. A new buy replaces it, and
	 * safeInvokeCallback clears it after delivering an outcome.
	 */
	private InvokeCallback purchaseCallback;
	private String channelId;
	/**
	 * Holds the order id sent as developer payload with the current purchase. It is volatile
	 * because buy writes it on the caller's thread while the purchase listener reads it on another
	 * thread.
	 */
	private volatile String pendingPayload;

	public static final String ITEM_TYPE_SUBS = "subs";

	public static final String ITEM_TYPE_INAPP = "inapp";

	public GoogleplayPayment(Context context) {
		super();

		mainActivity = (Cocos2dxActivity) context;

		extraInfo = new HashMap<String, String>();
		extraInfo.put(PaymentParamConstants.CONSUMER, "Googleplay");
		extraInfo.put(PaymentParamConstants.CONSUMER_CURRENCY, "USD");

		channelId = "";
		mHelper = new IabHelper(mainActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(false);

		Log.d(TAG, "Starting setup.");
		// Setup is posted to the UI thread, so the helper is ready only some time after the
		// constructor returns; a buy before then fails with error 9.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d(TAG, "Setup finished.");
						if (!result.isSuccess()) {
							Log.d(TAG, "Problem setting up in-app billing: "
									+ result);
							return;
						}

						// Have we been disposed of in the meantime? If so,
						// quit.
						if (mHelper == null)
							return;

						// IAB is fully set up. Now, let's get an inventory of
						// stuff we own.

						Log.d(TAG, "Setup successful. Querying inventory.");
						// iabSetUp becomes true as soon as the inventory query starts, without
						// waiting for the query to finish.
						mHelper.queryInventoryAsync(mGotInventoryListener);
						iabSetUp = true;
					}
				});
			}
		});
		Log.d(TAG, "init EGamePayment over ,channelId = " + channelId);
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Only logs the outcome; the inventory is neither stored nor used by buy.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				// When onDestroy has disposed the helper, a pending purchase ends as a cancel.
				safeInvokeCallback("cancel");
				return;
			}

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				// Code 1 covers both billing failures and payload mismatches, and the message
				// carries the helper's result text.
				safeInvokeCallback("error", 1, result.toString());
				return;
			}
			// Rejects a purchase whose payload differs from the order id sent by the latest buy,
			// such as a result left over from an earlier request.
			if (!verifyDeveloperPayload(purchase)) {
				String errorMsg = "Error purchasing. Authenticity verification failed.";
				Log.d(TAG, errorMsg);
				safeInvokeCallback("error", 1, result.toString() + " ;"
						+ errorMsg);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// In-app items are consumed before success is reported; the subscription branch and
			// the remaining branch both report cancel.
			if (purchase.getItemType() == ITEM_TYPE_INAPP) {
				Log.d(TAG, "Purchase is ITEM_TYPE_INAPP. Starting consumption.");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else if (purchase.getSku().equals(ITEM_TYPE_SUBS)) {
				Log.d(TAG, "Purchase is ITEM_TYPE_SUBS. ");
				safeInvokeCallback("cancel");
			} else {
				safeInvokeCallback("cancel");
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				safeInvokeCallback("cancel");
				return;
			}

			if (result.isSuccess()) {
				// Success passes the info map holding this purchase's orderId, while a failed
				// consume is reported as error 2.
				safeInvokeCallback("success", extraInfo);
			} else {
				Log.d(TAG, "Error while consuming: " + result);
				safeInvokeCallback("error", 2, result.toString());
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/** Accepts a purchase only if its developer payload matches the one sent with the purchase request. */
	private boolean verifyDeveloperPayload(Purchase p) {
		// A null purchase fails the check, and so does any purchase arriving before a buy has set
		// pendingPayload.
		if (p == null) {
			return false;
		}
		String expected = pendingPayload;
		String payload = p.getDeveloperPayload();
		return expected != null && expected.equals(payload);
	}

	@Override
	public void buy(final Map<String, String> params,
			final InvokeCallback callback) {
		// The callback is stored before the setup check so that error 9 can be delivered through
		// the same dispatch path.
		this.purchaseCallback = callback;
		if (!iabSetUp) {
			safeInvokeCallback("error", 9, "iab not set up", "obj");
			return;
		}

		final String sku = params.get(PaymentParamConstants.GOOGLE_SKU);
		final String orderId = OrderIdGenerator.genOrderId();
		extraInfo.put("orderId", orderId);
		// The same order id goes into the info map, the payload check and the purchase flow, which
		// ties the eventual result to this request.
		pendingPayload = orderId;

		this.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mHelper != null) {
						mHelper.flagEndAsync();
					}
					// If the helper throws IllegalStateException, typically because another async
					// operation is still running, the purchase is reported as error 10.
					mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST,
							mPurchaseFinishedListener, orderId);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					safeInvokeCallback("error", 10,
							"mHelper is still in another async", "obj");
				}
			}
		});
	}

	private void safeInvokeCallback(final String result, final int errorCode,
			final String errorString, final Object obj) {
		Log.d(TAG, "safeInvokeCallback is called!" + result + errorCode
				+ errorString + obj);
		// Every outcome is dispatched on the GL thread. An unrecognised result string is treated
		// as cancel, and obj is used only for success.
		this.mainActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (purchaseCallback == null) {
					Log.d(TAG, "pendingCallback is null");
				}

				if (result.equals("success")) {
					purchaseCallback.onSuccess(obj);
				} else if (result.equals("error")) {
					purchaseCallback.onError(errorCode, errorString);
				} else if (result.equals("cancel")) {
					purchaseCallback.onCancel();
				} else {
					purchaseCallback.onCancel();
				}

				// The callback is cleared after dispatch, and the next buy stores a new one.
				purchaseCallback = null;
			}
		});
	}

	/**
	 * The overloads fill in defaults: code 0, the message "no" and a placeholder string object.
	 */
	private void safeInvokeCallback(final String result) {
		safeInvokeCallback(result, 0, "no", "obj");
	}

	private void safeInvokeCallback(String result, int errorCode,
			String errorString) {
		safeInvokeCallback(result, errorCode, errorString, "obj");
	}

	private void safeInvokeCallback(String result, Object obj) {
		safeInvokeCallback(result, 0, "no", obj);
	}

	/**
	 * Returns the live map, which includes the orderId of the latest buy.
	 */
	@Override
	public Map<String, String> getPaymentInfo() {
		return extraInfo;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		// The listeners and onActivityResult detect disposal by checking whether this field is
		// null.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		if (mHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public String getChannelId() {
		return null;
	}
}
