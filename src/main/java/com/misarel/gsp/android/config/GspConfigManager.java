/*
 * Keeps one config map per module, each null when absent, in a single instance built when the
 * class loads. init fetches the JSON off the main thread, from the server when remote reading is
 * on and otherwise from the cached string, which is also the fallback when the server read fails.
 * Then, on the main thread, it clears and re-parses all the maps and reports every module id
 * exactly once, as success when its map is non-null. The getters that take a Context re-parse the
 * cache only when all five maps are null; the other getters just return what memory holds.
 */
package com.misarel.gsp.android.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.misarel.gsp.android.CallbackGetConfigInfo;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the platform's config, one map per module node. init reads it from the GSP server, or from
 * the copy the last successful read cached, and tells the callback which modules have a node.
 */
public class GspConfigManager {
    private static final String LOG_TAG = GspConfigManager.class.getName();

    private static GspConfigManager instance = new GspConfigManager();

    /**
     * Each map is null until parsing or a setter fills it, and null is what init reports as a
     * failure for that module.
     */
    private Map<String, Object> adConfig;
    private Map<String, Object> notificationConfig;
    private Map<String, Object> paymentConfig;
    private Map<String, Object> dcConfig;
    private Map<String, Object> customerServiceConfig;

    private GspConfigManager() {
    }

    public static GspConfigManager getInstance() {
        return instance;
    }

    /**
     * The server is read on a thread of its own; the configs are set and the callback told on the
     * main thread.
     */
    public void init(final Context context, final CallbackGetConfigInfo callback) {
        // Bound to the main looper, so the parse and the callback run on the main thread whatever
        // thread called init.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network and storage work runs here, off the main thread; json may be null
                // when nothing was read or cached.
                final String json = readConfig(context);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        parse(json);
                        // Every GspModuleId gets one callback. Ids other than AD, DC, PAYMENT and
                        // NOTIFICATION are judged by the customer service map, through configOf's
                        // default branch.
                        for (GspEnvironment.GspModuleId module : GspEnvironment.GspModuleId.values()) {
                            if (configOf(module) != null) {
                                callback.onSuccessModuleConfig(module);
                            } else {
                                callback.onFailureModuleConfig(module, GspErrorCode.MODULE_ERROR,
                                        "no config for module " + module);
                            }
                        }
                    }
                });
            }
        }, "GspConfig").start();
    }

    private String readConfig(Context context) {
        GspLocalSetting setting = GspLocalSetting.getInstance();
        if (GspEnvironment.isReadRemoteJsonConfigInfo()) {
            try {
                String url = GspEnvironment.getInstance().getServerAddress() + "/config?app_id="
                        + URLEncoder.encode(GspMetaHive.getInstance().getGspAppId(), "UTF-8");
                String json = HttpUtils.stringFromUrl(url);
                // Parsing before caching means a response that is not a JSON object throws here
                // and never replaces the cached copy; optString gives an empty version when
                // config_version is missing.
                String version = new JSONObject(json).optString("config_version");
                setting.setStringValueByKey(context, GspLocalSetting.KEY.game_config_info_json_fromat, json);
                setting.setStringValueByKey(context, GspLocalSetting.KEY.config_version, version);
                return json;
            } catch (Exception e) {
                Log.e(LOG_TAG, "config not read from the server, the cached copy is used: " + e);
            }
        }
        // Null when nothing was ever cached, which parse turns into all maps null and init into a
        // failure for every module.
        return setting.getStringValueByKey(context, GspLocalSetting.KEY.game_config_info_json_fromat, null);
    }

    private void parse(String json) {
        // Clearing first stops a node missing from this JSON from leaving an earlier map in place.
        adConfig = null;
        notificationConfig = null;
        paymentConfig = null;
        dcConfig = null;
        customerServiceConfig = null;
        if (json == null) {
            return;
        }
        // An exception from the JSON constructor or from any helper skips the helpers after it;
        // the order is ad, dc, payment, notification, customer service.
        try {
            JSONObject root = new JSONObject(json);
            GspConfigParseHelper.parseAdConfigInfo(root);
            GspConfigParseHelper.parseDcConfigInfo(root);
            GspConfigParseHelper.parsePaymentConfigInfo(root);
            GspConfigParseHelper.parseNotificationConfigInfo(root);
            GspConfigParseHelper.parseCustomerServiceConfigInfo(root);
        } catch (Exception e) {
            Log.e(LOG_TAG, "config is not JSON: " + e);
        }
    }

    private Map<String, Object> configOf(GspEnvironment.GspModuleId module) {
        switch (module) {
        case AD:
            return adConfig;
        case DC:
            return dcConfig;
        case PAYMENT:
            return paymentConfig;
        case NOTIFICATION:
            return notificationConfig;
        default:
            return customerServiceConfig;
        }
    }

    /** Loads the cached config when nothing is in memory, as in a fresh receiver's process. */
    private void loadCached(Context context) {
        // Only when all five are null, so one module's null map on its own does not trigger a
        // re-parse.
        if (adConfig == null && notificationConfig == null && paymentConfig == null && dcConfig == null
                && customerServiceConfig == null) {
            parse(GspLocalSetting.getInstance().getStringValueByKey(context,
                    GspLocalSetting.KEY.game_config_info_json_fromat, null));
        }
    }

    /**
     * The setters store the map as given, null included; the next parse in init clears them all
     * again.
     */
    public void setAdConfig(Map<String, Object> config) {
        adConfig = config;
    }

    public void setNotificationConfig(Map<String, Object> config) {
        notificationConfig = config;
    }

    public void setPaymentConfig(Map<String, Object> config) {
        paymentConfig = config;
    }

    public void setDcConfig(Map<String, Object> config) {
        dcConfig = config;
    }

    public void setCustomerServiceConfig(Map<String, Object> config) {
        customerServiceConfig = config;
    }

    /** Never null: an empty map when the config has no dc node. */
    public Map<String, Object> getDcConfig(Context context) {
        loadCached(context);
        // The empty map is new on each call, so changes made to it are not kept.
        return dcConfig != null ? dcConfig : new HashMap<String, Object>();
    }

    public Map<String, Object> getNotificationConfig(Context context) {
        loadCached(context);
        // May still be null after loadCached, for example when nothing is cached.
        return notificationConfig;
    }

    /**
     * Unlike the getters above, this does no cache reload; it stays null until init or a setter
     * has set it.
     */
    public Map<String, Object> getPaymentConfig() {
        return paymentConfig;
    }

    public Map<String, Object> getCustomerServiceConfig() {
        return customerServiceConfig;
    }
}
