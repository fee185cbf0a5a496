/*
 * Holds static settings for event upload: size limits and timings as constants, plus the target
 * URL and unique key, which start with defaults and are changed through the setters.
 */
package com.misarel.gsp.android.dc;

public class Config {
    /** 单条日志最大大小，单位byte */
    public static final int LIMITED_ITEM_LENGTH = 200 * 1024;
    public static final int MIN_SENDING_LENGTH = 1024; // 1kb
    /**
     * Period in milliseconds (20 s) of the GspDcAgent timer that launches uploads.
     */
    public static final int POST_INTERVAL = 20 * 1000;
    /**
     * Sleep in milliseconds (5 min) between the online events sent by GspDcAgent.ThreadTask.
     */
    public static final int DC_ON_LINE = 5 * 60 * 1000;
    public static boolean debug_mode = false;
    public static String testUrl = "http://test.analytics.example/restapi.php"; // 测试地址
    private static String m_url = "http://log.analytics.example/restapi.php";

    private static String m_uniqueKey = "";

    public static void setURL(String url) {
        m_url = url;
    }

    public static String getURL() {
        return m_url;
    }

    public static void setUniqueKey(String key) {
        m_uniqueKey = key;
    }

    public static String getUniqueKey() {
        return m_uniqueKey;
    }

    public static boolean isDebug_mode() {
        return debug_mode;
    }

}
