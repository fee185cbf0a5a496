/*
 * Recharge outcomes, which Payment delivers on the GL thread; in onFailed, code 0 means the
 * transaction threw when starting.
 */
package com.misarel.android.payment;

public interface PaymentCallback {
    void onSuccess(String orderId);
    void onAbort(String orderId);
    void onFailed(int code, String msg);
    void onPending(String orderId);
}
