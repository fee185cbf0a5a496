/*
 * WeChat app id and the pixel size that WeiXinAgent scales thumbnails to.
 */
package com.misarel.android.share.weixin;

public interface WeixinConstants {
	String APP_ID = "YOUR_WEIXIN_APP_ID";
	int THUMB_WIDTH = 117;
	int THUMB_HEIGHT = 133;
}
