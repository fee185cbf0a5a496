/*
 * Wraps two private SharedPreferences files. The GSP file holds any KEY value, and a per-package
 * InstallInfo file shared with the engine holds only InstallKey. Values are stored under the enum
 * constant's name, so renaming a constant orphans its saved value.
 */
package com.misarel.gsp.android;

import android.content.Context;
import android.content.SharedPreferences;

public class GspLocalSetting {

	private static final String GSPCLIENTCONFIG = "misarel_gsp_local_setting";

	public static enum KEY {
		ad_feed_back, 
		config_version,
		game_config_info_json_fromat,
		gsp_data_count,
		data_all_key,
		pay_failed_orders,

		InstallKey,
		
		//metahive 配置过程中的处理
		metahive_gsp_appid,
		metahive_gsp_appkey,
		metahive_game_userid,
	}

	private static GspLocalSetting instance = new GspLocalSetting();

	private GspLocalSetting() {

	}

	public static GspLocalSetting getInstance() {

		return instance;

	}

	public String getStringValueByKey(Context context, KEY stringKey) {

		// Missing keys read as an empty string here, while the three-argument overload lets
		// callers such as GspMetaHive pass null to detect absence.
		return getStringValueByKey(context, stringKey, "");

	}
	
	public String getStringValueByKey(Context context, KEY stringKey, String defaultValue) {

		SharedPreferences preferences = context.getSharedPreferences(GSPCLIENTCONFIG, Context.MODE_PRIVATE);

		return preferences.getString(stringKey.toString(), defaultValue);

	}

	//并不是使用GSP自己的localfile，而是使用
	//<packagename>.InstallInfo
	//这个localfile进行
	public String getStringValueByKeyWithEngineSameCacheFile(Context context) {

		// The file name comes from GspMetaInfo's package name, so GspMetaInfo must be initialised
		// first; a missing InstallKey reads as null.
		String localFile = GspMetaInfo.getPackageName() + ".InstallInfo";
		// 默认值为空
		KEY stringKey = KEY.InstallKey;
		SharedPreferences preferences = context.getSharedPreferences(localFile, Context.MODE_PRIVATE);

		return preferences.getString(stringKey.toString(), null);

	}

	public void setStringValueByKey(Context context, KEY stringKey, String value) {

		setStringValueByKey(context, GSPCLIENTCONFIG, stringKey, value);

	}

	public void setStringValueByKeyWithEngineSameCacheFile(Context context, String value) {

		String localFile = GspMetaInfo.getPackageName() + ".InstallInfo";
		KEY stringKey = KEY.InstallKey;

		setStringValueByKey(context, localFile, stringKey, value);

	}

	private void setStringValueByKey(Context context, String localFile, KEY stringKey, String value) {
		SharedPreferences preferences = context.getSharedPreferences(localFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(stringKey.toString(), value);
		// commit writes synchronously and blocks until the file is saved.
		editor.commit();
	}
}
