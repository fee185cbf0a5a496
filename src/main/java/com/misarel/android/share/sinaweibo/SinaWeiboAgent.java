/*
 * Posts a status with a picture to Sina Weibo, asking the user to authorize first when the stored
 * token is missing or no longer valid. share checks the stored token through
 * SinaWeiboAuthInfoKeeper. If authorization is needed, it starts the SDK dialog on the UI thread.
 * Otherwise it runs the upload on the GL thread. On the authorization path, SinaWeiboAuthListener
 * saves the new token before the wrapped callback queues doShare on the GL thread, so doShare
 * reads that fresh token from preferences. Success, error and cancel reach the caller's
 * InvokeCallback on the GL thread.
 */
package com.misarel.android.share.sinaweibo;

import android.content.Context;
import android.util.Log;

import com.misarel.android.share.sinaweibo.utils.HttpManager;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.FileUtils;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;

public class SinaWeiboAgent {
	private static final String TAG = "SinaWeiboAgent";
	private Context mContext;
	
	public SinaWeiboAgent(Context context) {
		mContext = context;
	}
	
	/**
	 * A picUrl starting with "http" is sent to Weibo as a remote image URL; any other value is
	 * treated as a local file path.
	 */
	public void share(final String description, final String picUrl, final InvokeCallback callback) {
		if(SinaWeiboAuthInfoKeeper.isNeedAuth(mContext)) {
			MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					authAndShare(description, picUrl, callback);
				}
			});
		} else {
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					doShare(description, picUrl, callback);
				}
			});
		}
	}

	/**
	 * Runs the network request synchronously on the calling thread, which is why share and
	 * authAndShare always queue it on the GL thread rather than the UI thread.
	 */
	private void doShare(String content, String picUrl,
			InvokeCallback callback) {
		WeiboParameters parameters = new WeiboParameters();
		parameters.add("source", SinaWeiboConstants.APP_KEY);
		// The token comes from preferences, so this relies on a valid token having been saved,
		// either earlier or by the auth listener just before this call.
		parameters.add("access_token", SinaWeiboAuthInfoKeeper.readAccessToken(mContext).getToken());
		parameters.add("status", content);
		parameters.add("visible", 0);
		try {
			String result;
			if(picUrl.startsWith("http")) {
				parameters.add("url", picUrl);
				result = HttpManager.openUrl(SinaWeiboConstants.UPLOAD_URL_TEXT_URL, "POST", parameters, null);
			} else {
				//it is a local file;
				// A missing local file reports an error and returns before any request is made.
				if(!FileUtils.fileExists(picUrl)) {
					//file not exist
					callback.onError(0, "file not exist:" + picUrl);
					return;
				}
				result = HttpManager.openUrl(SinaWeiboConstants.UPLOAD_URL, "POST", parameters, picUrl);
			}
			
			Log.d(TAG, "share result=" + result);
			callback.onSuccess(result);
		} catch (WeiboException e) {
			// Every Weibo request failure is reported with error code 0 and the exception message
			// appended.
			Log.e(TAG, "share failed.", e);
			callback.onError(0, "分享失败:" + e.getMessage());
		}
		
	}

	/**
	 * The wrapped authCallback moves every authorization outcome onto the GL thread, so the
	 * caller's callback runs on the same thread as on the path that needs no authorization.
	 */
	private void authAndShare(final String content, final String picUrl,
			final InvokeCallback callback) {
		WeiboAuth weiboAuth = new WeiboAuth(mContext, SinaWeiboConstants.APP_KEY, SinaWeiboConstants.REDIRECT_URL, SinaWeiboConstants.SCOPE);
		InvokeCallback authCallback = new InvokeCallback() {
			
			@Override
			public void onSuccess(Object result) {
				MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						doShare(content, picUrl, callback);
					}
				});
			}
			
			@Override
			public void onError(final int errorCode, final String errExtra) {
				MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						callback.onError(errorCode, errExtra);
					}
				});
			}
			
			@Override
			public void onCancel() {
				MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						callback.onCancel();
					}
				});
			}
		};
		weiboAuth.anthorize(new SinaWeiboAuthListener(mContext, authCallback));
	}

}
