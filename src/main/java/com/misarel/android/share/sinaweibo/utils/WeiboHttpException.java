package com.misarel.android.share.sinaweibo.utils;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * A WeiboException that also carries the HTTP status code, so a handler catching WeiboException
 * can downcast to read the code.
 */
public class WeiboHttpException extends WeiboException {

    private static final long serialVersionUID = 1L;
    private final int mStatusCode;

    public WeiboHttpException(String msg, int statusCode) {
        super(msg);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

}
