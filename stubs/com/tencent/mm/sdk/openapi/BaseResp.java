// Stand-in for the WeChat open SDK (WeChat is a host app, not rebuilt): the WeChat app's answer to a request.
package com.tencent.mm.sdk.openapi;

public class BaseResp {

    public interface ErrCode {
        /**
         * The SDK defines more codes, such as ERR_AUTH_DENIED.
         */
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;
}
