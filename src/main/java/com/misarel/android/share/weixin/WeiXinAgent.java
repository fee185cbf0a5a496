/*
 * Shares to WeChat, either to a chat session as an app-extend message with a thumbnail or to the
 * timeline as an image message. share creates a fresh API object. If WeChat is missing, or the
 * timeline is requested but unsupported, it shows a toast on the UI thread and then reports an
 * error on the GL thread. Otherwise it stores the callback and sends on the GL thread. The
 * context, API and callback are static, so the newest WeiXinAgent's values apply to all instances.
 * The send methods report only decode failures through the callback; mCallback keeps the callback
 * reachable after share returns.
 */
package com.misarel.android.share.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.misarel.android.share.facebook.DealwithImage;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class WeiXinAgent{
	private static final String TAG = "WeiXinAgent";
	/**
	 * Static, so constructing any WeiXinAgent replaces these values for every instance.
	 */
	private static Context mContext;
	private static IWXAPI mIwxapi;
	public static InvokeCallback mCallback;
	
	/**
	 * An installed WeChat whose getWXAppSupportAPI value is at or above this constant can post to
	 * the timeline.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	public WeiXinAgent(Context context) {
		mContext = context;
		mIwxapi = createWXAPI(context);
		if(mIwxapi.isWXAppInstalled()) {
			mIwxapi.registerApp(WeixinConstants.APP_ID);
		}
	}
	
	public static IWXAPI createWXAPI(Context context) {
		return WXAPIFactory.createWXAPI(context, WeixinConstants.APP_ID, false);
	}
	
	public void share(final String title, final String description, final String picUrl,final InvokeCallback callback, final boolean timelineEnable) {
		mIwxapi = createWXAPI(mContext);
		if(!mIwxapi.isWXAppInstalled()) {
			// Toast needs the UI thread; the error then hops to the GL thread so the caller sees
			// callbacks on the same thread as the send path.
			MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "请先安装微信应用", Toast.LENGTH_LONG).show();
		            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							callback.onError(0, "weixin app not installed");
						}
					});
				}
			});
		} else {

			//check is supported
			final boolean timelineSupported = mIwxapi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
			// Only timeline sharing is gated by the version; session sharing proceeds whenever
			// WeChat is installed.
			if(timelineEnable && !timelineSupported) {
				MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "当前微信版本不支持发送到朋友圈，请升级到最新版本", Toast.LENGTH_LONG).show();
			            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								callback.onError(0, "timeline not supported");
							}
						});
					}
				});

			} else {
				// Assigned before dispatching, so it is already in place by the time sendReq runs.
				mCallback = callback;
				MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						if(timelineEnable) {
							shareToTimeLine(title, description, picUrl, callback);
						} else {
							shareToSession(title, description, picUrl, callback);
						}
					}
				});	
			}
		}
	}
	
	/**
	 * Decodes the picture, scales it to the 117 by 133 thumbnail size, and recycles the full
	 * bitmap; the message body is an app-extend object with fixed extInfo.
	 */
	public void shareToSession(String title, String description, String picUrl, InvokeCallback callback) {
		Log.d(TAG, "shareToSession:" + picUrl);
		Bitmap bitmap = DealwithImage.decode(picUrl);
		if(bitmap == null) {
			callback.onError(0, "picture decode failed:" + picUrl);
		} else {
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, WeixinConstants.THUMB_WIDTH, WeixinConstants.THUMB_HEIGHT, true);
			bitmap.recycle();
			WXAppExtendObject appData = new WXAppExtendObject();
	        appData.extInfo = "android bubble";

	        WXMediaMessage msg = new WXMediaMessage();
	        msg.title = title;
	        msg.description = description;
	        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			msg.mediaObject = appData;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.scene = SendMessageToWX.Req.WXSceneSession;
			// The current time in milliseconds, as text, labels this request.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			mIwxapi.sendReq(req);
		}
		
	}
	
	private Bitmap decodePicture(String picUrl) {
		Bitmap bitmap = null;
		if(picUrl.startsWith("http")) {
			try {
				bitmap = BitmapFactory.decodeStream(new URL(picUrl).openStream());
			} catch (IOException e) {
			}
		} else {
			//it is a local file;
			File file = new File(picUrl);
			if(file.exists()) {
				bitmap = BitmapFactory.decodeFile(picUrl);
			}
		}
		return bitmap;
	}
	
	/**
	 * A remote picture is sent by its URL together with a scaled thumbnail. A local picture is
	 * resized through DealwithImage.formatSize with 500 and 700, compressed to JPEG at quality 80,
	 * and embedded as bytes.
	 */
	public void shareToTimeLine(String title, String description, String picUrl, InvokeCallback callback) {
		Log.d(TAG, "shareToTimeLine:" + picUrl);
		Bitmap bitmap = DealwithImage.decode(picUrl);
		if (bitmap == null) {
			callback.onError(0, "picture decode failed:" + picUrl);
		} else {
			WXMediaMessage msg = new WXMediaMessage();
			msg.title = title;
			msg.description = description;
			
			WXImageObject imageObject = new WXImageObject();
			if(picUrl.startsWith("http")) {
				imageObject.imageUrl = picUrl;
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, WeixinConstants.THUMB_WIDTH, WeixinConstants.THUMB_HEIGHT, true);
				msg.setThumbImage(thumbBmp);
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap = DealwithImage.formatSize(bitmap, 500, 700);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				imageObject.imageData = baos.toByteArray();
				Log.e(TAG, "size=" + baos.toByteArray().length);
		        try {
		        	baos.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
			}
			// Recycled only after its pixels have been copied into the thumbnail or the JPEG
			// bytes; in the local branch this is the resized bitmap.
			bitmap.recycle();
			msg.mediaObject = imageObject;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
	        req.transaction = String.valueOf(System.currentTimeMillis());
	        req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			mIwxapi.sendReq(req);
		}
	}
	

    
}
