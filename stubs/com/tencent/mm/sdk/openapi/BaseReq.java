// Stand-in for the WeChat open SDK (WeChat is a host app, not rebuilt): a request, with its type.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
