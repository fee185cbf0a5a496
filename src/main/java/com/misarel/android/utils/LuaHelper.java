package com.misarel.android.utils;

import android.util.Log;

import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaHelper {
	static final String TAG = LuaHelper.class.getName();
	/**
	 * The Lua state is a local, closed before this method returns. Nothing keeps a reference to
	 * it.
	 */
	public static void initLuaEnv() {
        LuaState lua = LuaStateFactory.newLuaState();

        lua.openLibs();
        lua.close();
        Log.d(TAG, "initLuaEnv successfully");
	}
}
