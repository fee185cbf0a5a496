/*
 * Static holder for the current Cocos2dx activity, which the other helpers read to reach the UI
 * and GL threads, plus start-up flags.
 */
package com.misarel.android.utils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivityHolder {
	public static Cocos2dxActivity ACTIVITY = null;

    public static boolean isExternalLibLoaded = false;
    public static boolean isMainActivityCreated = false;

    public static int numAndroidBubbleActivityCreate = 0;

	public static void setActivity(final Cocos2dxActivity a) {
		ACTIVITY = a;
	}
}
