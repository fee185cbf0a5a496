/*
 * Wraps a payment Transaction so that game code can start a recharge from any thread and get the
 * outcome on the Cocos2d-x GL thread. Each recharge overload posts the transaction call to the
 * Android UI thread through the activity. It maps each TransactionCallback result to the matching
 * PaymentCallback method and posts that call back with runOnGLThread. A GspException thrown while
 * starting the recharge becomes onFailed with code 0. The activity is read once from
 * MainActivityHolder when the object is built, so that holder must be set before any Payment is
 * constructed.
 */
package com.misarel.android.payment;

import android.util.Log;

import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.Transaction;
import com.misarel.gsp.android.payment.TransactionCallback;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Payment {

    static final String LOG_TAG = "payment";

    /**
     * Supplies both threads this class uses: runOnUiThread to start the transaction and
     * runOnGLThread to deliver results.
     */
    private final Cocos2dxActivity act;
    private final Transaction t;

    public Payment(Transaction t)
    {
        this.act = MainActivityHolder.ACTIVITY;
        this.t = t;
    }

    /**
     * Returns at once, because the transaction starts later on the UI thread, so any result
     * reaches callback asynchronously and never before this call returns.
     */
    public void recharge(final int coinAmount, final PaymentCallback callback)
    {
        // t.recharge is invoked inside this Runnable, so the coin amount and callback must be
        // final to be captured.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    t.recharge(coinAmount, act, new TransactionCallback() {
                        @Override
                        public void onSuccess(final String orderId) {
                            Log.i(LOG_TAG, "recharge success, orderId:" + orderId);
                            // Every outcome is re-posted rather than passed on directly, so
                            // PaymentCallback code always runs on the GL thread, whatever thread
                            // the transaction reports on.
                            act.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(orderId);
                                }
                            });
                        }
                        @Override
                        public void onPending(final String orderId) {
                            Log.i(LOG_TAG, "recharge pending, orderId:" + orderId);
                            act.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onPending(orderId);
                                }
                            });
                        }
                        @Override
                        public void onAbort(final String orderId) {
                            Log.i(LOG_TAG, "recharge abort, orderId:" + orderId);
                            act.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onAbort(orderId);
                                }
                            });
                        }
                        @Override
                        public void onFailed(final GspErrorCode errorCode, final String message) {
                            // The GspErrorCode enum is reduced to its int value, since
                            // PaymentCallback.onFailed takes only an int code.
                            Log.i(LOG_TAG, "recharge faild, code:" + errorCode.getValue() + ", msg:" + message);
                            act.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailed(errorCode.getValue(), message);
                                }
                            });
                        }
                    });
                } catch (final GspException e) {
                    // Failures thrown while starting the transaction also reach the caller through
                    // onFailed, with code 0 instead of a GspErrorCode value, so the callback sees
                    // one failure path in both cases.
                    String msg = "payment recharge error: " + e.getMessage();
                    Log.e(LOG_TAG, msg, e);
                    act.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(0, e.getMessage());
                        }
                    });
                }
            }
        });
    }


    /**
     * Same threading and result mapping as the amount-taking overload, but calls the Transaction
     * recharge overload that takes no coin amount.
     */
    public void recharge(final PaymentCallback callback)
    {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    t.recharge(act, new TransactionCallback() {
                        @Override
                        public void onSuccess(final String orderId) {
                            Log.i(LOG_TAG, "recharge success, orderId:" + orderId);
                            act.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(orderId);
                                }
                            });
                        }
                        @Override
                        public void onPending(final String orderId) {
                            Log.i(LOG_TAG, "recharge pending, orderId:" + orderId);
                            act.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onPending(orderId);
                                }
                            });
                        }
                        @Override
                        public void onFailed(final GspErrorCode errorCode, final String message) {
                            Log.i(LOG_TAG, "recharge faild, code:" + errorCode.getValue() + ", msg:" + message);
                            act.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailed(errorCode.getValue(), message);
                                }
                            });
                        }
                        @Override
                        public void onAbort(final String orderId) {
                            Log.i(LOG_TAG, "recharge abort, orderId:" + orderId);
                            act.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onAbort(orderId);
                                }
                            });
                        }
                    });
                } catch (final GspException e) {
                    String msg = "payment recharge error: " + e.getMessage();
                    Log.e(LOG_TAG, msg, e);
                    // As in the other overload, a synchronous GspException is still delivered on
                    // the GL thread, not directly from the UI thread.
                    act.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(0, e.getMessage());
                        }
                    });
                }
            }
        });
    }
}
