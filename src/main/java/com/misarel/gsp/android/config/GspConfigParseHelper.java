/*
 * Reads sections of a parsed JSON configuration and hands each one to GspConfigManager as a map.
 * Each public method looks for one top-level node (advertiser, notification, payment, dc or jira),
 * logs whether it is present, and copies its members into a HashMap through getMap4Json, which
 * turns one JSON object's members into string values. Notification, dc and jira are stored only
 * when their is_open member is the string "true"; advertiser and payment are stored whenever their
 * node parses. Exceptions are caught and printed inside each method, so a malformed section leaves
 * that setting unset and never reaches the caller.
 */
package com.misarel.gsp.android.config;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置文件解析帮助类。
 */
public class GspConfigParseHelper {

    private static final String LOG_TAG = GspConfigParseHelper.class.getName();

    /**
     * 解析广告配置信息。
     *
     * @param jsonRes json数据。
     */
    public static void parseAdConfigInfo(JSONObject jsonRes) {
        // A null argument does nothing; all five parse methods open with this same guard.
        if (jsonRes != null) {
            try {
                boolean flag = jsonRes.has("advertiser");
                Log.d(LOG_TAG, "advertiser config node is " + flag);
                if (flag) {
                    JSONObject rootJson = jsonRes.getJSONObject("advertiser");
                    if (rootJson != null) {
                        // 正式处理广告配置信息
                        HashMap<String, Object> adConfig = new HashMap<String, Object>();
                        // Only these five channel names are looked up; any other member of the
                        // advertiser node is ignored, and an absent channel simply gets no entry
                        // in adConfig.
                        String[] channels = {"youmi", "metaps", "tapjoy", "adways", "inmobi"};
                        for (int i = 0; i < channels.length; i++) {
                            String channelName = channels[i];
                            if (rootJson.has(channelName)) {
                                // getJSONObject throws if a channel's value is not an object, and
                                // this call sits outside the inner try, so the exception reaches
                                // the outer catch and setAdConfig is skipped for the whole node,
                                // not just for that channel.
                                JSONObject channelJson = rootJson.getJSONObject(channelName);
                                if (channelJson != null) {
                                    try {
                                        Map<String, Object> channelMap = getMap4Json(channelJson, null);
                                        adConfig.put(channelName, channelMap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Runs even when no channel matched, storing an empty map once the
                        // advertiser node exists.
                        GspConfigManager.getInstance().setAdConfig(adConfig);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Copies each member of jsonObj into map as a string read with getString, creating the map
     * when none is passed. A key whose read fails is printed and skipped while the rest are kept.
     * A null jsonObj returns null even if a map was supplied. With {"a":"x","b":"y"} and no map,
     * the result holds a→x and b→y.
     */
    private static Map<String, Object> getMap4Json(JSONObject jsonObj, Map<String, Object> map) {
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        if (jsonObj == null) {
            map = null;
        } else {
            Iterator<String> keyIter = jsonObj.keys();
            while (keyIter.hasNext()) {
                try {
                    String key = keyIter.next();
                    String value = jsonObj.getString(key);
                    map.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    public static void parseNotificationConfigInfo(JSONObject jsonRes) {
        if (jsonRes != null) {
            try {
                boolean flag = jsonRes.has("notification");
                Log.d(LOG_TAG, "notification config node is " + flag);
                if (flag) {
                    JSONObject json = jsonRes.getJSONObject("notification");
                    if (json != null) {
                        try {
                            // getString throws when is_open is missing, and the inner catch
                            // swallows it, so no notification config is stored. Only the exact
                            // string "true" enables it, and is_open itself is copied into the map
                            // along with the other members.
                            String isOpen = json.getString("is_open");
                            if (isOpen != null && "true".equals(isOpen)) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                // getMap4Json fills the map passed in and returns that same map.
                                map = getMap4Json(json, map);
                                GspConfigManager.getInstance().setNotificationConfig(map);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static void parsePaymentConfigInfo(JSONObject jsonRes) {
        if (jsonRes != null) {
            try {
                boolean flag = jsonRes.has("payment");
                Log.d(LOG_TAG, "payment config node is " + flag);
                if (flag) {
                    JSONObject json = jsonRes.getJSONObject("payment");
                    if (json != null) {
                        try {
                            HashMap<String, Object> paymentConfig = new HashMap<String, Object>();
                            // host is required: if it is missing, getString throws, the catch at
                            // the end abandons the whole node and setPaymentConfig is never
                            // called.
                            paymentConfig.put("host", json.getString("host"));
                            if (json.has("poseidonHost")) {
                                paymentConfig.put("poseidonHost", json.getString("poseidonHost"));
                            }
                            if (json.has("channels")) {
                                JSONObject channelsJson = json.getJSONObject("channels");
                                if (channelsJson != null) {
                                    try {
                                        // names() gives null for an object with no members, so
                                        // names.length() then throws; the catch around the loop
                                        // logs it and the payment config is still stored with only
                                        // host and poseidonHost.
                                        JSONArray names = channelsJson.names();
                                        for (int i = 0; i < names.length(); i++) {
                                            // Each channel is stored under a prefixed key, so a
                                            // channel named x becomes channel_x and cannot clash
                                            // with host or poseidonHost.
                                            String channelName = (String) names.get(i);
                                            if (channelsJson.has(channelName)) {
                                                try {
                                                    // A channel whose value is not an object fails only
                                                    // itself: the catch logs its name and the loop moves
                                                    // on to the next one.
                                                    JSONObject channelJson = channelsJson.getJSONObject(channelName);
                                                    if (channelJson != null) {
                                                        Map<String, Object> channelMap = new HashMap<String, Object>();
                                                        channelMap = getMap4Json(channelJson, channelMap);
                                                        paymentConfig.put("channel_" + channelName, channelMap);
                                                    }
                                                } catch (Exception e) {
                                                    Log.e(LOG_TAG, "解析" + channelName + "时出现异常，" + e.getMessage());
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.d(LOG_TAG, "解析channels节点时出现异常，" + e.getMessage());
                                    }
                                }
                            }
                            GspConfigManager.getInstance().setPaymentConfig(paymentConfig);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static void parseDcConfigInfo(JSONObject jsonRes) {
        if (jsonRes != null) {
            try {
                boolean flag = jsonRes.has("dc");
                Log.d(LOG_TAG, "dc config node is " + flag);
                if (flag) {
                    JSONObject json = jsonRes.getJSONObject("dc");
                    if (json != null) {
                        try {
                            // Same gate as the notification node: a missing is_open, or any value
                            // other than "true", leaves the dc config unset.
                            String isOpen = json.getString("is_open");
                            if (isOpen != null && "true".equals(isOpen)) {
                                Map<String, Object> dcConfig = new HashMap<String, Object>();
                                dcConfig = getMap4Json(json, dcConfig);
                                GspConfigManager.getInstance().setDcConfig(dcConfig);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static void parseCustomerServiceConfigInfo(JSONObject jsonRes) {
        if (jsonRes != null) {
            try {
                // Customer-service settings come from the node named jira and follow the same
                // is_open rule.
                boolean flag = jsonRes.has("jira");
                Log.d(LOG_TAG, "jira config node is " + flag);
                if (flag) {
                    JSONObject json = jsonRes.getJSONObject("jira");
                    if (json != null) {
                        try {
                            String isOpen = json.getString("is_open");
                            if (isOpen != null && "true".equals(isOpen)) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map = getMap4Json(json, map);
                                GspConfigManager.getInstance().setCustomerServiceConfig(map);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
