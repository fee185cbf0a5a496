/*
 * Loads a fixed set of feature switches and service settings from the app's bundled boolean and
 * string resources into static fields, and serves them through static getters. init must run once
 * with a Context before any getter is read. Until then every flag reads false and every string
 * reads null. Calling init again re-reads the same resources and overwrites the fields.
 */
package com.misarel.androidbubble;

import android.content.Context;
import android.content.res.Resources;

public class StartupConfig {
	/**
	 * These are plain static fields with no synchronization; only init writes them, and the
	 * getters only read them.
	 */
	private static boolean breakpadEnabled;

	private static boolean logEnabled;

	private static boolean cIServiceEnabled;

	private static boolean luaDebuggerEnabled;

	private static boolean externalLibLoaderEnabled;

	private static String cIServiceUrl;

	private static String dcUrl;

	private static String dcUniqueKey;

	private static String dcPlatform;

	private static String poseidonAppId;

	private static String poseidonAppKey;

	private static String logUploadUrl;

	private static String platformForSharePayment;

	/**
	 * Uses ctx only to reach its Resources and keeps no reference to it, so an Activity or the
	 * Application context both work and nothing outlives this call.
	 */
	public static void init(Context ctx) {
		Resources resources = ctx.getResources();
		breakpadEnabled = resources.getBoolean(R.bool.BreakpadEnabled);
		logEnabled = resources.getBoolean(R.bool.LogEnabled);
		cIServiceEnabled = resources.getBoolean(R.bool.CIServiceEnabled);
		luaDebuggerEnabled = resources.getBoolean(R.bool.LuaDebuggerEnabled);
		externalLibLoaderEnabled = resources
				.getBoolean(R.bool.ExternalLibLoaderEnabled);

		cIServiceUrl = resources.getString(R.string.CIServiceUrl);
		dcUrl = resources.getString(R.string.DcUrl);
		dcUniqueKey = resources.getString(R.string.DcUniqueKey);
		dcPlatform = resources.getString(R.string.DcPlatform);
		poseidonAppId = resources.getString(R.string.PoseidonAppId);
		poseidonAppKey = resources.getString(R.string.PoseidonAppKey);
		logUploadUrl = resources.getString(R.string.LogUploadUrl);
		platformForSharePayment = resources
				.getString(R.string.PlatformForSharePayment);
	}

	public static boolean isBreakpadEnabled() {
		return breakpadEnabled;
	}

	public static boolean isLogEnabled() {
		return logEnabled;
	}

	public static boolean isCIServiceEnabled() {
		return cIServiceEnabled;
	}

	public static boolean isLuaDebuggerEnabled() {
		return luaDebuggerEnabled;
	}

	public static boolean isExternalLibLoaderEnabled() {
		return externalLibLoaderEnabled;
	}

	public static String getCIServiceUrl() {
		return cIServiceUrl;
	}

	public static String getDcUrl() {
		return dcUrl;
	}

	public static String getDcUniqueKey() {
		return dcUniqueKey;
	}

	public static String getDcPlatform() {
		return dcPlatform;
	}

	public static String getPoseidonAppId() {
		return poseidonAppId;
	}

	public static String getPoseidonAppKey() {
		return poseidonAppKey;
	}

	public static String getLogUploadUrl() {
		return logUploadUrl;
	}

	public static String getPlatformForSharePayment() {
		return platformForSharePayment;
	}
}
