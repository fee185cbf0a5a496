/*
 * Logging helpers controlled by one static switch that starts off. While the switch is off, every
 * method does nothing. When it is on, they write to the Android log under the tag GSP, show a
 * short toast, or print to standard output.
 */
package com.misarel.gsp.android.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {
	private static String logTag = "GSP";
	private static boolean isOpen = false;
	
	
	public static void log(String msg) {
		if(isOpen) {
			Log.d(logTag, msg);
		}
	}
	
	public static void logToast(Context context,String msg){
		if(isOpen){
			Toast toast = Toast.makeText(context, logTag+":"+msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	public static void systemOut(String msg) {
		if(isOpen) {
			System.out.println(msg);
		}
	}
	
	public static void e(String msg, Throwable err) {
		if(isOpen) {
			Log.e(logTag, msg, err);
		}
	}

	public static boolean isOpen() {
		return isOpen;
	}

	public static void setOpen(boolean open) {
		LogUtils.isOpen = open;
	}
}
