/*
 * Stores the Weibo OAuth uid, token string and expiry time in a named SharedPreferences file and
 * reads them back. isNeedAuth is the check SinaWeiboAgent uses before sharing, and
 * writeAccessToken is called by SinaWeiboAuthListener after a successful login.
 */
package com.misarel.android.share.sinaweibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class SinaWeiboAuthInfoKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
    private static final String KEY_UID           = "sinaweibo_uid";
    private static final String KEY_ACCESS_TOKEN  = "sinaweibo_access_token";
    private static final String KEY_EXPIRES_IN    = "sinaweibo_expires_in";

    /**
     * A null context or token is ignored silently; commit writes synchronously so a following
     * readAccessToken sees the new values.
     */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (null == context || null == token) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        // The expiry is restored by setExpiresTime in readAccessToken, so the key names here and
        // there must stay in step.
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
        editor.commit();
    }

    /**
     * Returns null only for a null context; when nothing was saved, it still returns a token
     * object, with an empty uid and token and an expiry of 0.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        if (null == context) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref  = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        return token;
    }
    
    /**
     * Clearing removes every key in this preferences file, which forces isNeedAuth to return true
     * on the next share.
     */
    public static void clear(Context context) {
    	if(context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
    	}
    }
    
    /**
     * Authorization is required when there is no context or when the SDK reports the stored
     * token's session as not valid.
     */
    public static boolean isNeedAuth(Context context) {
    	Oauth2AccessToken token = readAccessToken(context);
    	if(token == null || !token.isSessionValid()) {
    		return true;
    	}
    	return false;
    }
}
