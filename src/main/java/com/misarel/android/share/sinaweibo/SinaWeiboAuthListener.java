/*
 * Adapts the Weibo SDK authorization callbacks to an InvokeCallback. When the result bundle parses
 * to a valid token, that token is saved and passed on. When it does not, the result becomes an
 * error with a fixed message, and the bundle's "code" value is logged. Cancel and exceptions are
 * forwarded unchanged except for error code 0.
 */
package com.misarel.android.share.sinaweibo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.misarel.android.utils.InvokeCallback;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SinaWeiboAuthListener implements WeiboAuthListener {
	private static final String TAG = "SinaWeiboAuthListener";
	private Context context;
	private InvokeCallback callback;
	
	public SinaWeiboAuthListener(Context context, InvokeCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onComplete(Bundle values) {
		Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
		if (accessToken.isSessionValid()) {
			 // Saving before onSuccess matters because SinaWeiboAgent's follow-up doShare rereads
			 // the token from preferences instead of using the passed result.
			 SinaWeiboAuthInfoKeeper.writeAccessToken(context, accessToken);
			 Log.d(TAG, "auth success");
			 callback.onSuccess(accessToken);
		} else {
			String code = values.getString("code");
            // The same fixed message is reported whatever the "code" value is; the code only
            // appears in the log.
            String message = "注册的应用程序签名不正确";
            Log.d(TAG, "auth failed:" + message + ":code=" + code);
            callback.onError(0, message);
		}
	}

	@Override
	public void onCancel() {
		callback.onCancel();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Log.e(TAG, "Auth exception : " + e.getMessage());
		callback.onError(0, e.getMessage());
	}

}
