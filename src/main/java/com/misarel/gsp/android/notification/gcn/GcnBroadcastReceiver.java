/*
 * Restarts GCN polling whenever it receives a broadcast, whatever the action. It does so only if
 * the config is present, is_open is "true", service_type is GCN, and the app id, app secret and
 * game user id are all stored. When any check fails it returns quietly. sender_id is read only for
 * logging.
 */
package com.misarel.gsp.android.notification.gcn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.notification.GspNotificationAgent;

import java.util.Map;

public class GcnBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		
		String action = intent.getAction();
		
		Log.i("GcnBroadcastReceiver", "onReceive start ... action="+action);
		Map<String, Object> configInfo = GspConfigManager.getInstance().getNotificationConfig(context);
		if (configInfo == null || configInfo.isEmpty()) {
			return;
        }
		String open = (String)configInfo.get("is_open");
		String serviceType = (String)configInfo.get("service_type");
		
		String senderId = (String)configInfo.get("sender_id");
		String loopPeriod = (String)configInfo.get("loop_period");
		String pushUrl = (String)configInfo.get("push_url");
		
		Log.i("GcnBroadcastReceiver", "is_open="+open+","+
				"service_type="+serviceType+","+
				"sender_id="+senderId+","+
				"loop_period="+loopPeriod+","+
				"push_url="+pushUrl);
		
		if (open == null || !open.equalsIgnoreCase("true")) {
			return;
		}

		if (serviceType == null || 
				!serviceType.equalsIgnoreCase(GspNotificationAgent.TYPE.GCN.toString())) {
			return;
		}
		
		GspMetaHive.getInstance().setContext(context);
		
		String gameUserId = GspMetaHive.getInstance().getGameUserId();
		String gspAppId = GspMetaHive.getInstance().getGspAppId();
		String gspAppKey = GspMetaHive.getInstance().getGspAppSecret();
		
		// Unlike init's GCN branch, a stored game user id is required here; empty strings still
		// pass this check.
		if (gspAppId == null || gspAppKey == null || gameUserId ==null) {
			return;
		}

		
		Log.i("GcnBroadcastReceiver", "gameUserId="+gameUserId+","+
			  "gspAppId="+gspAppId);
		
		
		// If the service is already running, its isStart guard ignores these extras.
		GspNotificationAgent.getInstance().registeredForGcn(context, 
				gspAppId, 
				gspAppKey, 
				loopPeriod, 
				pushUrl);
	}
}
