package com.misarel.gsp.android.base.net.http;

/**
 * The answer to an HttpUtil request, on the activity's UI thread. The status is 0 when no answer
 * came.
 */
public interface HttpCallback {

    void onSuccess(String body);

    /**
     * detail is the response body, or empty when no answer came.
     */
    void onError(int status, String message, String detail);
}
