/*
 * Holds the app id, secret and game user id in memory and mirrors them into GspLocalSetting. Each
 * getter returns the field if it is set. Otherwise it returns the value stored in GspLocalSetting
 * when a context is known, and null if neither is available.
 */
package com.misarel.gsp.android;

import android.content.Context;

public class GspMetaHive {

	private static GspMetaHive instance = new GspMetaHive();

	private String gspAppId;
	private String gspAppSecret;
	private String gameUserId; // 自定义用户Id

	private Context m_context = null;

	private GspMetaHive() {

	}

	public static GspMetaHive getInstance() {

		return instance;

	}

	public void init(Context context, String gspAppId, String gspAppSecret) {
		// The context is kept for the getter fallbacks and for later writes in setGameUserId.
		m_context = context;
		this.gspAppId = gspAppId;
		this.gspAppSecret = gspAppSecret;
		GspLocalSetting.getInstance().setStringValueByKey(context, GspLocalSetting.KEY.metahive_gsp_appid, gspAppId);
		GspLocalSetting.getInstance().setStringValueByKey(context, GspLocalSetting.KEY.metahive_gsp_appkey, gspAppSecret);
	}

	public void setContext(Context context) {
		m_context = context;
	}

	public void setGameUserId(String gameUserId) {

		this.gameUserId = gameUserId;
		// Without a context the id is kept only in memory; setContext or init must come first for
		// it to be persisted.
		if (m_context != null) {
			GspLocalSetting.getInstance().setStringValueByKey(m_context, GspLocalSetting.KEY.metahive_game_userid, gameUserId);
		}
	}

	public String getGspAppId() {
		String ret = null;
		if (gspAppId != null) {
			ret = gspAppId;
		} else if (m_context != null) {
			ret = GspLocalSetting.getInstance().getStringValueByKey(m_context, GspLocalSetting.KEY.metahive_gsp_appid, null);
		}
		return ret;
	}

	public String getGspAppSecret() {
		String ret = null;
		if (gspAppSecret != null) {
			ret = gspAppSecret;
		} else if (m_context != null) {
			ret = GspLocalSetting.getInstance().getStringValueByKey(m_context, GspLocalSetting.KEY.metahive_gsp_appkey, null);
		}
		return ret;
	}
	
	public String getGameUserId() {
		String ret = null;
		if (gameUserId != null) {
			ret = gameUserId;
		} else if (m_context != null) {
			ret = GspLocalSetting.getInstance().getStringValueByKey(m_context, GspLocalSetting.KEY.metahive_game_userid, null);
		}
		return ret;
	}
}
