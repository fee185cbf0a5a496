/*
 * Reads and writes string and integer values in the SharedPreferences that AndroidSystemProxy
 * opens, committing each write immediately.
 */
package com.misarel.android.bridging;

import android.content.SharedPreferences;
import android.util.Log;

public class AndroidStorageBridge {

    private static final String LOG_TAG = "system.storage";
    private SharedPreferences preferences;

    public AndroidStorageBridge() {
        // Captured once at construction, so the bridge must be created after
        // AndroidSystemProxy.setActivity; otherwise this field stays null.
        this.preferences = AndroidSystemProxy.getInstance().getSharedPreferences();
    }

    public String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        Log.i(LOG_TAG, "set string: " + key + "-" + value);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
    }

    public int getInteger(String key, int defaultValue) {
        // Throws ClassCastException if the key holds a value that is not an int, such as one
        // stored by setString.
        return this.preferences.getInt(key, defaultValue);
    }

    public void setInteger(String key, int value) {
        Log.i(LOG_TAG, "set int: " + key + "-" + value);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }
}
