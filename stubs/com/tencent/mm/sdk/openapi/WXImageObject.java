// Stand-in for the WeChat open SDK (WeChat is a host app, not rebuilt): a picture carried by a message, by URL
// or as bytes.
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imageUrl;
    public byte[] imageData;
}
