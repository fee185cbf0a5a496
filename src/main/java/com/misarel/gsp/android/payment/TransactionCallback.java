package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.base.GspErrorCode;

/**
 * The outcome of a transaction's recharge or purchase.
 */
public interface TransactionCallback {

    void onSuccess(String orderId);

    void onPending(String orderId);

    void onAbort(String orderId);

    /**
     * Failures carry an error code and a message but no order id.
     */
    void onFailed(GspErrorCode errorCode, String message);
}
