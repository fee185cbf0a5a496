// Stand-in for the WeChat open SDK (WeChat is a host app, not rebuilt): hears the requests and answers the
// WeChat app sends back.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
