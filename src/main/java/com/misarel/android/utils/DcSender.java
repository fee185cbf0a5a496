/*
 * Reports events to a data collector by building a GET URL and sending it on a background thread.
 * init must set the base URL, key and platform first, because send reads them when it builds each
 * URL. sendInstallInfo and sendNotiInfo gather device and app details from MetaInfo into
 * parameters and pass them to send. Requests go out one at a time through a single daemon thread.
 * Each is retried after a pause until it succeeds or the tries run out.
 */
package com.misarel.android.utils;

import android.util.Log;

import com.misarel.poseidon.MetaInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Data collector sender
 */
public class DcSender {

    private static String baseUrl;
    private static String uniqKey;
    private static String platform;
    /**
     * The sleep follows every failure, the last one included. A failing event therefore holds the
     * only sender thread for at least 10 × 10 s = 100 s, and every event queued behind it waits.
     */
    private static final int retryTimes = 10;
    private static final long retryInterval = 10*1000L;

    public static void init(String url, String uniqKey, String platform) {
        baseUrl = url;
        DcSender.uniqKey = uniqKey;
        DcSender.platform = platform;
    }

    public static void send(String acType, String uid, Map<String, String> params) {
        final URLBuilder ub = new URLBuilder(baseUrl);
        // A null uid is sent as 12345.
        ub.put("_user_id", uid != null ? uid : "12345");
        ub.put("platform", platform);
        // URLBuilder keeps parameters in a map. An entry in params with the same key as _user_id,
        // platform, _uniq_key or _ac_type replaces that value.
        final String url = ub.put("_uniq_key", uniqKey).put("_ac_type", acType).put(params).toString();

        es.execute(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < retryTimes; ++i) {
                    try {
                        HttpUtil.get(url);
                        Log.v("DcSender", "Success to send to dc: " + url);
                        // A GET that returns without throwing ends the loop. Any exception leads
                        // to a pause and another try, including the RuntimeException that
                        // HttpUtil.get throws for a status other than 200 or 204.
                        break;
                    } catch (Exception e) {
                        Log.e("DcSender", "Unable to send to dc: " + url, e);
                        try {
                            // An interrupt during the pause is ignored, and the next try starts at
                            // once.
                            Thread.sleep(retryInterval);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
            }
        });
    }

    /**
     * There is one worker thread, so events go out in the order send was called.
     */
    private static final ExecutorService es = Executors.newSingleThreadExecutor(new DaemonThreadFactory());

    public static void sendInstallInfo(String category, String referer) {
        String ac_type = "11";
        String uid = null;

        String installKey = MetaInfo.getInstallKey();
        Map<String, String> params = new HashMap<String, String>();
        params.put("category", category);
        params.put("install_key", installKey);
        if(referer != null)
            params.put("src", referer);
        params.put("lang", MetaInfo.getLanguage() + "_" + MetaInfo.getCountry());
        params.put("ip", MetaInfo.getIpAddress());
        params.put("mac", MetaInfo.getMacAddress());
        params.put("equipment", MetaInfo.isRoot() ? "crack" : "nocrack");
        params.put("time", MetaInfo.getBeijingTimeStr());
        params.put("time_zone", String.valueOf(MetaInfo.getTimeZone()));
        params.put("location", MetaInfo.getCountry());
        params.put("gameversion", MetaInfo.getApkVersion());
        params.put("clienttype", MetaInfo.getDeviceModel());
        params.put("clientversion", MetaInfo.getOsVersion());
        send(ac_type, uid, params);
    }

    public static void sendNotiInfo() {
        String ac_type = "101";
        String uid = null;

        String installKey = MetaInfo.getInstallKey();
        Map<String, String> params = new HashMap<String, String>();
        params.put("category", "noti");
        params.put("sub_category", "noti_enter");
        params.put("install_key", installKey);
        params.put("lang", MetaInfo.getLanguage() + "_" + MetaInfo.getCountry());
        params.put("ip", MetaInfo.getIpAddress());
        params.put("mac", MetaInfo.getMacAddress());
        params.put("equipment", MetaInfo.isRoot() ? "crack" : "nocrack");
        params.put("time", MetaInfo.getBeijingTimeStr());
        params.put("time_zone", String.valueOf(MetaInfo.getTimeZone()));
        params.put("location", MetaInfo.getCountry());
        params.put("clienttype", MetaInfo.getDeviceModel());
        params.put("clientversion", MetaInfo.getOsVersion());
        params.put("gameversion", MetaInfo.getApkVersion());
        send(ac_type, uid, params);
    }
}
