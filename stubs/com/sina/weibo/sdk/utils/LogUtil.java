// Stand-in for the Weibo SDK's log helper: writes to the Android log.
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {

    /**
     * Always logs; the SDK logs only once logging is enabled.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
