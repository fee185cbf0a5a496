/*
 * Result of an asynchronous HttpUtil request, delivered on the GL thread.
 */
package com.misarel.android.utils;

public interface HttpCallback {
    void onError(int status, String message, String detail);
    void onSuccess(String result);
}
