/*
 * Keys that share reads from its parameter map; each value is turned into a String first, so any
 * object whose text parses as the expected type works.
 */
package com.misarel.android.share;

public interface ShareConstants {

	/**
	 * 分享类型
	 */
	public static final String PARAM_TYPE = "type";
	/**
	 * 描述信息
	 */
	public static final String PARAM_DESCRIPTION = "descr";
	/**
	 * 图片路径，可以为URL
	 */
	public static final String PARAM_PICTURE = "pic";
	/**
	 * 支持分享到朋友圈
	 */
	public static final String PARAM_TIMELINE_SUPPORT = "timeline";
	/**
	 * 微信标题
	 */
	public static final String PARAM_TITLE = "title";
	
	/**
	 * Prefixes processed picture names when the feed id is the default.
	 */
	public static final String PARAM_LEVEL_ID = "levelId";
	
	public static final String PARAM_SCREEN_SHOT = "screenShot";
	
	
	public static final String PARAM_FEED_ID = "feedId";
	
}
