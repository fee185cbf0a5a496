// Stand-in for the Weibo SDK's sign-in (a sign-in service, not rebuilt). No Weibo sign-in can
// happen on this device, and the listener is told so.
package com.sina.weibo.sdk.auth;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboAuth {

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }

    public void anthorize(WeiboAuthListener listener) {
        listener.onWeiboException(new WeiboException("Weibo sign-in is not available on this device"));
    }
}
