/*
 * Polls a push server on a Timer and hands every message it returns to GspNotificationAgent. The
 * first start command reads the credentials, period and URL from the intent extras and schedules
 * the poll. Later starts change nothing until onDestroy cancels the timer. Each tick skips the
 * request while no game user id is stored. Otherwise it posts signed parameters, parses the reply
 * as a JSON array and passes each object to handleMessage.
 */
package com.misarel.gsp.android.notification.gcn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.notification.GspNotificationAgent;
import com.misarel.gsp.android.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationService extends Service {

	/**
	 * Ticks run on the Timer's own thread, one after another, so polling never blocks the main
	 * thread.
	 */
	private Timer m_timer = new Timer();
	private boolean isStart = false;

	private String gspAppId = null;
	private String gspAppKey = null;
	
	/**
	 * Default interval of 60000 ms, used when the intent has no "period".
	 */
	private int period = 1000*60;
	
	private String m_pushurl = "http://203.0.113.76:8029/apis/l";

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		Log.i("NotificationService", "NotificationService,onCreate start");
		super.onCreate();
		
	}
	
	public void onDestroy() {
		Log.i("NotificationService", "NotificationService,onDestroy start");
		m_timer.cancel();
		isStart = false;
		super.onDestroy();
	}
	
	public  int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("NotificationService", 
				"onStartCommand start,flags="+flags+
				",startId="+startId+",isStart="+isStart);
	
		// Guards against scheduling a second poll when the service is started again while running.
		if (!isStart) {
			isStart = true;
			
			Bundle data = intent.getExtras();
			gspAppId = data.getString("gspAppId");
			gspAppKey = data.getString("gspAppKey");
			String speriod = data.getString("period");
			String pushurl = data.getString("pushurl");
			
			// A non-numeric period throws NumberFormatException; zero or a negative value makes
			// Timer.schedule throw IllegalArgumentException.
			if (speriod != null)
				period = Integer.parseInt(speriod); 
			
			if (pushurl != null)
				m_pushurl = pushurl;
			
			TimerTask timeTask=new TimerTask() {
				@Override
				public void run() {
					String gameUserId = GspMetaHive.getInstance().getGameUserId();
					
					if (gameUserId == null || "".equalsIgnoreCase(gameUserId)) {
						Log.i("NotificationService", ">>>>gameUserId is null...");
					} else {
						receiveNotification(gspAppId, gspAppKey, gameUserId);
					}
				}
			};

			// Delay 0 means the first poll runs at once; each later one starts period ms after the
			// previous one began, with fixed-delay timing.
			m_timer.schedule(timeTask,0,period);
		}
		
		// 服务被系统杀死后重建时，重新投递最后一个intent
		return START_REDELIVER_INTENT;
	}

	private void receiveNotification(String gspAppId, String gspAppKey, String gameUserId) {
		String result;

		Log.i("NotificationService", "receiveNotification start...");

		// Whole seconds, e.g. 12345678 ms becomes "12345".
		String time = String.valueOf(System.currentTimeMillis()/1000);
		
		Map<String, String>params = new HashMap<String, String>();  
        params.put("a", gspAppId);  
        params.put("t", time);  
        params.put("u", gameUserId);  

        // The secret goes into the MD5 input but is never sent. For example, app "a1", time
        // "12345", user "u9" and key "k" hash "a112345u9k", and only the first 10 characters are
        // sent as s.
        String sign = SecretUtils.getMD5Str(gspAppId+time+gameUserId+gspAppKey);
		sign = sign.substring(0, 10);
        params.put("s", sign);

        
		Log.d("NotificationService", "paraStr="+params.toString());
		
		try {
			result = HttpUtils.stringFromPost(m_pushurl, params);
		} catch(IOException ex) {
			Log.d("NotificationService", "IOException="+ex.toString());
			return;
		}
		
		// A null or empty reply means no messages this tick.
		if (result == null || result.equals("")) {
			
			return;
		}
		
		Log.d("NotificationService", "result="+result);
		
		JSONTokener jsonTokener = new JSONTokener(result);  
	    JSONArray jsonArray;
	    try {
	    	// A top-level object instead of an array fails the cast and is caught by the general
	    	// handler below, ending this tick.
	    	jsonArray = (JSONArray)jsonTokener.nextValue();
	    	
	    	if (jsonArray == null){
		    	return;
		    }
	    } catch (JSONException ex) {
			Log.d("NotificationService", "JSONArray Exception="+ex.toString());
			return;
	    } catch (Exception ex) {
			Log.d("NotificationService", "Exception="+ex.toString());
			return;
	    }
	
		Context context = getApplicationContext();
	    
		// A JSONException on one element is logged and the loop moves on to the next.
		for(int i=0;i < jsonArray.length();i++){
			try{
		    	JSONObject json = (JSONObject)jsonArray.get(i);
		    	handleMessage(context, json);
		    	
		    }catch(JSONException ex){
		    	Log.d("NotificationService", "JSONArray get msg Exception="+ex.toString());
		    }
		}
	}
	
	private void handleMessage(Context context, JSONObject json) {
		
		String msg;
		String id = "";
		
		//同Google服务。
		int nid = 0;
		
		try {
	    	// Only "message" is required. A missing "id" keeps "", and a missing or non-integer
	    	// "nid" keeps 0. getString also accepts a numeric nid such as 3.
	    	msg = json.getString("message");
	    } catch (JSONException ex) {
	    	Log.d("NotificationService", "JSONArray get msg Exception="+ex.toString());
	    	return;
	    }
		
		try{
	    	id = json.getString("id");
			
	    } catch (JSONException ex) {
			Log.d("NotificationService", "JSON Exception,id is null:"+ex.toString());
			
	    }
	
		try{
	    	String snid = json.getString("nid");
			nid = Integer.parseInt(snid);
	    } catch (JSONException ex) {
			Log.d("NotificationService", "JSON Exception,nid is null:"+ex.toString());	
	    } catch (Exception ex) {
			Log.d("NotificationService", "Exception,nid is null:"+ex.toString());	
	    }
	    	
		GspNotificationAgent.getInstance().handleNotification(context, msg, id, nid);
	}

}
