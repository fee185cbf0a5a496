/*
 * Singleton that sets up the GSP service layer. init checks the app id and secret, stores them in
 * GspMetaHive and picks a server node. It then loads module singletons named in the manifest
 * meta-data of the GspModuleLoader service and asks GspConfigManager for config for each module,
 * initialising loaded modules and forwarding every result to the caller's CallbackModuleInit.
 * setGameUserId later pushes the user id to every module in moduleHive, and getServerAddress and
 * getAndroidApp need init to have stored the app id and application info.
 */
package com.misarel.gsp.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class GspEnvironment {
	private static final String LOG_TAG = GspEnvironment.class.getName();

	private static GspEnvironment instance = new GspEnvironment();

	/**
	 * Maps each configured module id to its singleton; it stays empty until init replaces it with
	 * the result of loadModules.
	 */
	private Map<GspModuleId, GspModule> moduleHive = new HashMap<GspModuleId, GspModule>();

	private ApplicationInfo androidApp = null;

	private Context androidContext = null;

	// 设置调试开关
	public static boolean DEBUG = false;

	// 设置是否设置了服务器读取json配置信息
	private static boolean isReadRemoteJsonConfigInfo = true;

	private GspEnvironment() {

	}

	/**
	 * Returns an empty map when the GspModuleLoader service is not declared. Each meta-data key
	 * must match a GspModuleId name exactly. An unknown key makes valueOf throw, and a bad class
	 * name makes loadModuleInstance throw. Either way the error is logged and only that entry is
	 * skipped, so one broken entry does not stop the others from loading.
	 */
	private Map<GspModuleId, GspModule> loadModules() {
		Map<String, String> modulesConfig;
		try {
			modulesConfig = getModuleConfig();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "GspModuleLoader not be config at AndroidManifest.xml");
			return new HashMap<GspModuleId, GspModule>();
		}

		Map<GspModuleId, GspModule> ret = new HashMap<GspModuleId, GspModule>();
		for (String key : modulesConfig.keySet()) {
			try {
				ret.put(GspModuleId.valueOf(key), loadModuleInstance(modulesConfig.get(key)));
				Log.i(LOG_TAG, key + " module load success!");
			} catch (Exception e) {
				Log.e(LOG_TAG, e.toString());
			}
		}
		return ret;
	}

	private Map<String, String> getModuleConfig() throws PackageManager.NameNotFoundException {
		Map<String, String> ret = new HashMap<String, String>();
		ComponentName cn = new ComponentName(androidContext, GspModuleLoader.class);
		ServiceInfo info = androidContext.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
		// metaData is null when the service declares no meta-data, which loads no module.
		if (info.metaData == null) {
			return ret;
		}
		for (String key : info.metaData.keySet()) {
			Object cname = info.metaData.get(key);
			// A null meta-data value becomes an empty class name, which then fails in
			// Class.forName and is skipped by loadModules.
			if (cname == null) {
				cname = "";
			}
			ret.put(key, cname.toString());
			Log.i("GSP_LOADER", "find module config: " + key);
		}
		return ret;
	}

	private GspModule loadModuleInstance(String clazz) throws GspException, ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		Class<?> c = Class.forName(clazz);
		if (c == null) {
			throw new GspException("clazz NOT FOUND: " + clazz);
		}
		Object o;
		try {
			// Invokes a public static no-argument getInstance with a null receiver. Its result
			// must be a GspModule or the cast below throws ClassCastException, which loadModules
			// also catches.
			o = c.getMethod("getInstance").invoke(null);
		} catch (InvocationTargetException e) {
			throw new GspException("clazz NOT FOUND: " + clazz);
		} catch (NoSuchMethodException e) {
			throw new GspException("clazz NOT HAVE getInstance Method: " + clazz);
		}
		return (GspModule) o;
	}

	public static boolean isDebug() {
		return DEBUG;
	}

	public static void setDebug(boolean debug) {
		DEBUG = debug;
	}

	public static boolean isReadRemoteJsonConfigInfo() {
		return isReadRemoteJsonConfigInfo;
	}

	public static void setReadRemoteJsonConfigInfo(boolean flag) {
		isReadRemoteJsonConfigInfo = flag;
	}

	public static enum ServerNode {
		QA, US, CN
	}

	// 外服、内服、QA
	private static ServerNode configServerNode = ServerNode.QA;

	public String getAppName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String title = packageManager.getApplicationLabel(packInfo.applicationInfo).toString();
		return title;
	}

	public int getIcon(Context context) {
		return context.getApplicationInfo().icon;
	}
	
	/*
	 * 将游戏用户ID保存到GspMetaHive，并传给所有已加载的模块
	 * 
	 * @param gameUserId 游戏中的用户ID
	 */
	public void setGameUserId(String gameUserId) throws GspException {

		// Only a null or empty id is rejected. The id is saved in GspMetaHive before the modules
		// are called, so it is kept even if some of them fail.
		if (gameUserId == null || "".equals(gameUserId)) {
			throw new GspException("the input param gameUserId is null");
		}

		GspMetaHive.getInstance().setGameUserId(gameUserId);

		for (GspModuleId mKey : moduleHive.keySet()) {
			GspModule m = moduleHive.get(mKey);
			try {
				// A GspException from one module is logged and the loop moves on, so later modules
				// still receive the id.
				m.setGameUserId(gameUserId);
			} catch (GspException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
	}

	public GspMetaHive getGspMetaHive() {

		return GspMetaHive.getInstance();

	}

	public static GspEnvironment getInstance() {
		return instance;
	}

	public void init(final Context context, String gspAppId, String gspAppSecret, final ServerNode configServerNode,
			final CallbackModuleInit callback) throws GspException {
		Log.d(LOG_TAG, ">>>>> Begin init Gsp Service >>>>>");
		if (context == null) {
			throw new GspException("the context is null");
		}
		GspMetaInfo.init(context);

		// The node is stored before the id and secret are checked, so it changes even when init
		// then throws.
		GspEnvironment.configServerNode = configServerNode;

		if (gspAppId == null || "".equals(gspAppId)) {
			throw new GspException("the gsp app id is null");
		}
		if (gspAppSecret == null || "".equals(gspAppSecret)) {
			throw new GspException("the gsp app secret is null");
		}

		this.androidContext = context;
		androidApp = context.getApplicationInfo();

		// Must come before getServerAddress below, which throws while GspMetaHive has no app id.
		GspMetaHive.getInstance().init(context, gspAppId, gspAppSecret);
		Log.d(LOG_TAG, ">>>>> init appid is:" + GspMetaHive.getInstance().getGspAppId());
		Log.d(LOG_TAG, ">>>>> init secret is set:" + (GspMetaHive.getInstance().getGspAppSecret() != null));

		Log.d(LOG_TAG, ">>>>> init server address is:" + getServerAddress());

		// Modules are loaded before config is requested, so the callbacks below can look them up
		// in moduleHive.
		moduleHive = loadModules();
		
		GspConfigManager.getInstance().init(context, new CallbackGetConfigInfo() {
			// Counts reports from both callbacks. With five GspModuleId values, the fifth report
			// triggers onAllMoudleComplete with SUCCESS, whether or not the individual modules
			// succeeded.
			private int reported = 0;

			private void reported() {
				if (++reported == GspModuleId.values().length) {
					callback.onAllMoudleComplete(GspErrorCode.SUCCESS, "");
				}
			}

			@Override
			public void onSuccessModuleConfig(GspModuleId module) {
				GspModule m = moduleHive.get(module);
				// A module that has config but was not loaded from the manifest is reported as
				// MODULE_ERROR but still counts toward completion.
				if (m == null) {
					callback.onMoudleComplete(module, GspErrorCode.MODULE_ERROR, "module " + module + " not load at this app, please check module settings");
				} else {

					try {
						m.init(context);
						callback.onMoudleComplete(module, GspErrorCode.SUCCESS, "");
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
						callback.onMoudleComplete(module, GspErrorCode.MODULE_ERROR, e.toString());
					}
				}
				reported();
			}

			@Override
			public void onFailureModuleConfig(GspModuleId module, GspErrorCode errorCode, String message) {
				callback.onMoudleComplete(module, errorCode, message);
				reported();
			}
		});

	}

	public static enum GspModuleId {

		AD("AD"), DC("DC"), PAYMENT("PAYMENT"), NOTIFICATION("NOTIFICATION"), CUSTOMERSUPPORT("CUSTOMERSUPPORT");

		private final String value;

		private GspModuleId(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public String getServerAddress() throws GspException {
		// 检查是否进行正确初始化，主要判断appid是否初始化了，未初始化不能继续
		String gspAppId = GspMetaHive.getInstance().getGspAppId();
		if (gspAppId == null || gspAppId.equals("")) {
			throw new GspException("the gsp appid is null, please first use GspEnvironment.init() to initialize .");
		}

		String servAddr = "http://qa.m.game-host.example";
		// Maps the node chosen at init to a base URL; QA is both the initial node and the
		// fallback.
		switch (configServerNode) {
		case QA:
			servAddr = "http://qa.m.game-host.example";
			break;
		case US:
			servAddr = "http://m.game-host.example";
			break;
		case CN:
			servAddr = "http://m.cn.game-host.example";
			break;
		default:
			servAddr = "http://qa.m.game-host.example";
		}

		return servAddr;
	}

	public static boolean isDebugMode() {
		try {
			// Reads the manifest's debuggable flag; before init, getAndroidApp throws and this
			// returns false.
			return (instance.getAndroidApp().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (GspException exception) {
			return false;
		}
	}

	public Context getAndroidContext() {
		return androidContext;
	}

	public ApplicationInfo getAndroidApp() throws GspException {
		if (instance.androidApp == null) {
			throw new GspException("androidApp is null,please use GspEnvironment.initGSP() to initialize .");
		}
		return instance.androidApp;
	}

	public static String getAppVersionName(Context appContext) {
		String appVersion = "";
		try {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
			appVersion = pi.versionName;
			// A null or empty versionName and any lookup failure both yield an empty string.
			if (appVersion == null || appVersion.length() <= 0) {
				appVersion = "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return appVersion;
	}
}
