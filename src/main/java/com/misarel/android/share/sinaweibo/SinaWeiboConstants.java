/*
 * Holds the Weibo app settings. UPLOAD_URL receives a local image file, and UPLOAD_URL_TEXT_URL
 * receives a remote image URL, as chosen in SinaWeiboAgent.doShare.
 */
package com.misarel.android.share.sinaweibo;

public interface SinaWeiboConstants {
	String APP_KEY = "YOUR_WEIBO_APP_KEY";
	String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	String SCOPE = "direct_messages_write,follow_app_official_microblog";
	String UPLOAD_URL = "https://api.weibo.com/2/statuses/upload.json";
	String UPLOAD_URL_TEXT_URL = "https://api.weibo.com/2/statuses/upload_url_text.json";
}
