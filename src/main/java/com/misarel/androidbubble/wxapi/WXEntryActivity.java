/*
 * Receives intents from the WeChat SDK and hands them to an IWXAPI, which calls back onReq or
 * onResp on this activity. A request of type 4 sends the user into the app. A response is turned
 * into a call on WeiXinAgent's static callback on the GL thread. Both paths finish the activity
 * right away, so it never stays on screen.
 */
package com.misarel.androidbubble.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.misarel.android.share.weixin.WeiXinAgent;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = WXEntryActivity.class.getName();
	private IWXAPI mIwxapi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIwxapi = WeiXinAgent.createWXAPI(this);
		mIwxapi.handleIntent(getIntent(), this);

		Log.d(TAG, "------WXEntryActivity onCreate.");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent; mIwxapi is reused from
		// onCreate, which has already run on this instance.
		setIntent(intent);
		mIwxapi.handleIntent(intent, this);

		Log.d(TAG, "------WXEntryActivity onNewIntent.");
	}

	@Override
	public void onReq(BaseReq baseReq) {
		Log.d(TAG, "------onReq." + baseReq.transaction);
		if (baseReq.getType() == 4) {
			// A non-null holder means the main activity is alive, so CLEAR_TOP returns to it and
			// drops any activities above it; otherwise the app starts again from its splash
			// screen.
			if (com.misarel.android.utils.MainActivityHolder.ACTIVITY != null) {
				Log.d(TAG, "AndroidBubbleActivity BROUGHT_TO_FRONT");
				Intent intent = new Intent(this, com.misarel.androidbubble.AndroidBubbleActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				Log.d(TAG, "SplashActivity start"); 
				Intent intent = new Intent(this, com.misarel.androidbubble.SplashActivity.class); 
				startActivity(intent); 
			}
		} 
		finish();
	}

	@Override
	public void onResp(final BaseResp baseResp) {
		Log.d(TAG, "------onResp." + baseResp.transaction + ":" + baseResp.errCode + ":" + baseResp.errStr);

		if (com.misarel.android.share.weixin.WeiXinAgent.mCallback != null) {
			com.misarel.android.utils.MainActivityHolder.ACTIVITY
			.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
						com.misarel.android.share.weixin.WeiXinAgent.mCallback.onSuccess(baseResp.transaction);
					} else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
						com.misarel.android.share.weixin.WeiXinAgent.mCallback.onCancel();
					} else {
						com.misarel.android.share.weixin.WeiXinAgent.mCallback.onError(baseResp.errCode,
								baseResp.errStr);
					}
				}
			});
		}

		finish();
	}
}
