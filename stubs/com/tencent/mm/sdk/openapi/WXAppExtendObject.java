// Stand-in for the WeChat open SDK (WeChat is a host app, not rebuilt): app data carried by a message.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
