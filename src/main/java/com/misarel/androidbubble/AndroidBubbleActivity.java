/*
 * Entry activity for the game, running on Cocos2dxActivity; its onCreate only does real setup on
 * the pass that follows SplashActivity. It checks the static flags and the creation counter in
 * MainActivityHolder, which MainApplication and SplashActivity set. A repeated or unexpected
 * creation is handed to AndroidSystemProxy.restart(). A pass without the native library is sent
 * back to the splash. Otherwise it initializes the CI, payment and share services, records where
 * the launch came from and notification clicks, and installs a launcher shortcut once. Its
 * lifecycle and result callbacks are then forwarded to PlatformConnection and OPPaymentClient.
 */
package com.misarel.androidbubble;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.misarel.android.PlatformConnection;
import com.misarel.android.bridging.AndroidSystemProxy;
import com.misarel.android.operatorpayment.OPPaymentClient;
import com.misarel.android.share.ShareActivity;
import com.misarel.android.utils.DcSender;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.CIServiceHelper;
import com.misarel.poseidon.LogUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidBubbleActivity extends Cocos2dxActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SplashActivity resets this counter to 0, so the first creation after the splash makes it
		// 1 and passes the check below. Any later creation in the same process makes it 2 or more
		// and takes the restart branch.
		MainActivityHolder.numAndroidBubbleActivityCreate++;
		boolean isExternalLibLoaded = MainActivityHolder.isExternalLibLoaded;
		boolean isMainActivityCreated = MainActivityHolder.isMainActivityCreated;
		LogUtils.log("ExternalLib::AndroidBubbleActivity::onCreate:" + isExternalLibLoaded + "/" + MainActivityHolder.numAndroidBubbleActivityCreate + "  ExternalLib::isMainActivityCreated:" +isMainActivityCreated);
		
		// isMainActivityCreated is set true by MainApplication and cleared further down, so only
		// one full setup happens per process; after that every creation restarts instead.
		if(MainActivityHolder.numAndroidBubbleActivityCreate > 1 || !isMainActivityCreated) {
			AndroidSystemProxy.getInstance().restart();
			return;
		}

		// The library flag is only set true by SplashActivity.loadLibrary after a successful load.
		// If it is still false, control goes back to the splash, which loads it and starts this
		// activity again.
		if (!isExternalLibLoaded) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			init();
			// Initialize CI service
			if (StartupConfig.isCIServiceEnabled()) {
				// A failure in the CI service is logged and swallowed so the rest of the setup
				// still runs.
				try {
					final CIServiceHelper bundleHelper = CIServiceHelper.init(this, StartupConfig.getCIServiceUrl());
					bundleHelper.startService();
				}
				catch (Exception ex) {
					LogUtils.e("Unable to initialize bundle helper", ex);
				}
			}
			
			MainActivityHolder.setActivity(this);
			AndroidSystemProxy.getInstance().setActivity(this);
			countDAU(getIntent().getData());
			countNoti();
			// The preference flag keeps the install broadcast to one send per installation;
			// commit() writes it synchronously before continuing.
			if(!isShortcutInstalled()) {
				addShortcutToDesktop();
				SharedPreferences preference = AndroidSystemProxy.getInstance().getSharedPreferences();
				SharedPreferences.Editor edit = preference.edit();
				edit.putInt("is_shortcut_install", 1);
				edit.commit();
			}
			// Clearing the flag makes any later onCreate in this process take the restart branch
			// above.
			MainActivityHolder.isMainActivityCreated = false;

			// Initialize payment and share services
			String platform = StartupConfig.getPlatformForSharePayment();
			// Payment and share setup each have their own try block, so a failure in one does not
			// skip the other.
			try {
				OPPaymentClient.init(this, platform);
			}
			catch (Exception ex) {
				LogUtils.e("Unable to initialize paymentClient", ex);
			}
			try {
				ShareActivity.init(this, savedInstanceState, platform);
			}
			catch (Exception ex) {
				LogUtils.e("Unable to initialize ShareService", ex);
			}


		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// this is called on Activity Launchers response
		PlatformConnection.getInstance().onActivityResult(this, requestCode, resultCode, data);
		// Results go to both PlatformConnection and OPPaymentClient, each getting the same request
		// code to match against its own requests.
		OPPaymentClient.onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		PlatformConnection.getInstance().onSaveInstanceState(outState);
    }

	@Override
	public void onResume() {
		super.onResume();
		PlatformConnection.getInstance().onResume();
	}
	
	@Override
	protected void onPause() {
		 super.onPause();
		 
		 PlatformConnection.getInstance().onPause();
	}
	
	@Override
	public void onDestroy() {
		 super.onDestroy();
		 
		 OPPaymentClient.onDestroy();

		 PlatformConnection.getInstance().onDestroy();
	}

	/**
	 * Only a non-blank "message" extra counts as a notification open; null, empty or
	 * whitespace-only values send nothing.
	 */
	private void countNoti() {
		String message = getIntent().getStringExtra("message");
		if (message != null && message.trim().length() != 0)
		{
			DcSender.sendNotiInfo();
		}
	}
	private void countDAU(Uri data){
		String appSrc = "home";
		if (data != null) {
			appSrc = data.getQuery();
		}
		AndroidSystemProxy.getInstance().setAppSrc(appSrc);
	}
	/**
	 * Asks the launcher, through its INSTALL_SHORTCUT broadcast, to add an icon whose intent
	 * relaunches this activity as MAIN/LAUNCHER; "duplicate" false asks it not to add a second
	 * copy.
	 */
	private void addShortcutToDesktop() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("duplicate", false);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
       
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
   
        Intent intent = new Intent(this, getClass());

        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
       
        sendBroadcast(shortcut);
    }
	
	/**
	 * Reads the key written in onCreate; a missing key defaults to 0, which counts as not
	 * installed.
	 */
	public boolean isShortcutInstalled() {
        return AndroidSystemProxy.getInstance().getSharedPreferences().getInt("is_shortcut_install", 0) == 1;
    }
}
