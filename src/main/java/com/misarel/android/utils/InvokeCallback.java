/*
 * Three-way result callback. EditBox uses only onSuccess, passing it the typed text.
 */
package com.misarel.android.utils;

public interface InvokeCallback {
    String SUCCESS = "success";
    String ERROR = "error";
    String CANCEL = "cancel";

    void onSuccess(Object msg);
    void onError(int code, String msg);
    void onCancel();
}
