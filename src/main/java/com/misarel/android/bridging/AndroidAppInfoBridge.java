/*
 * Supplies app-level values: the source channel, read from AndroidSystemProxy, and the current
 * time from the system clock.
 */
package com.misarel.android.bridging;

public class AndroidAppInfoBridge {
    private AndroidSystemProxy proxy = AndroidSystemProxy.getInstance();
    /**
     * Regex that matches a colon, apostrophe, comma or pipe; for example, getAppSource turns
     * "a:b,c" into "a-b-c".
     */
    private static final String DC_FILTER = ":|'|,|\\|";
    /**
     * 获取应用源码渠道
     * @return 返回源码渠道
     */
    public String getAppSource() {
        String src = this.proxy.getAppSrc();
        if(src == null || src.trim().length() == 0) {
            return "googleplay"; // 默认源码渠道
        }
        return src.replaceAll(DC_FILTER, "-");
    }

    /**
     * 获取当前OS时间
     * @return 时间(毫秒为单位，自January 1, 1970 00:00:00.000 GMT)
     */
    public long getOsTime() {
        return System.currentTimeMillis();
    }
}
