/*
 * Turns org.json trees into plain Java collections. Objects become HashMaps and arrays become
 * ArrayLists, with each nested object or array converted recursively; other values are stored as
 * get returns them.
 */
package com.misarel.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertUtil {
	
	public static Map<String,Object> JSONObject2Map(JSONObject obj){
		Map<String,Object> map = new HashMap<String,Object>();
		try {
			Iterator<String> ite = obj.keys();
			while(ite.hasNext()){
				String key = ite.next();
				Object o = obj.get(key);
				if(o instanceof JSONObject)
					o = JSONObject2Map((JSONObject)o);
				if(o instanceof JSONArray)
					o = JSONArray2List((JSONArray) o);
				map.put(key,o);
			}
		} catch (JSONException e) {
			// The error is logged and the entries gathered so far are returned, so a failure gives
			// a partial map rather than an exception.
			Log.e(ConvertUtil.class.getName(),"parsing json error",e);
		}
		return map;
	}
	
	public static List<Object> JSONArray2List(JSONArray obj){
		List<Object> list = new ArrayList<Object>();
		try {
			for(int i = 0; i < obj.length(); ++i){
				Object o = obj.get(i);
				if(o instanceof JSONObject)
					o = JSONObject2Map((JSONObject)o);
				if(o instanceof JSONArray)
					o = JSONArray2List((JSONArray) o);
				list.add(o);
			}
		} catch (JSONException e) {
			// Same as above: a partial list is returned instead of throwing.
			Log.e(ConvertUtil.class.getName(),"parsing json error",e);
		}
		return list;
	}
}
