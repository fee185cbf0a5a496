/*
 * Runs once per process before any activity. It initializes StartupConfig first, because logging
 * and the DcSender endpoints are read from it. It then primes the MainActivityHolder flags that
 * AndroidBubbleActivity checks, marking the library not loaded and the main activity not yet
 * created.
 */
package com.misarel.androidbubble;

import android.app.Application;
import android.content.Context;

import com.misarel.android.utils.DcSender;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.LogUtils;
import com.misarel.poseidon.MetaInfo;

public class MainApplication extends Application {
	public static Context context = null;
	@Override
	public void onCreate() {
		context = this.getApplicationContext();
		// Must come first: LogUtils.setEnabled and DcSender.init both read values from
		// StartupConfig.
		StartupConfig.init(this);
		LogUtils.setEnabled(StartupConfig.isLogEnabled());
		LogUtils.log("StartupConfig init...");
		MetaInfo.init(this);
		LogUtils.log("MetaInfo init...");
		
		DcSender.init(StartupConfig.getDcUrl(), StartupConfig.getDcUniqueKey(), StartupConfig.getDcPlatform());
		LogUtils.log("DcSender init...");
		
		LogUtils.log("ExternalLib::MainApplication::onCreate:");
		MainActivityHolder.isExternalLibLoaded = false;
		MainActivityHolder.isMainActivityCreated = true;
		
		super.onCreate();
	}
}
