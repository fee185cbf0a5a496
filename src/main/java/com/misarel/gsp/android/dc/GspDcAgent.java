/*
 * Collects analytics events on the device, keeps them across restarts and sends them in batches.
 * init reads the dc config for the unique key, reloads events saved in SharedPreferences into a
 * static DataQueue, and starts a Timer that, every POST_INTERVAL while the network is up, starts a
 * DataSender thread and clears the saved copy. dc and the event helpers add device and app fields
 * to a caller's map; send turns that map into JSON, pushes it and saves the whole queue again.
 * State lives in static fields, and dc runs init first if it has not finished.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GspDcAgent implements GspModule {
    public static final String LOG_TAG = GspDcAgent.class.getName();
    private static Logger logger = Logger.getLogger(LOG_TAG);
    private static Context context = null;
    /**
     * Set once init completes; init and dc check it so that setup runs only once.
     */
    private static boolean initFinishFlag = false;
    /** GspDcAgent单例实例。 */
    private static GspDcAgent instance = new GspDcAgent();

    private GspDcAgent() {
    }

    public static GspDcAgent getInstance() {
        return instance;
    }

    public static boolean isInitFinishFlag() {
        return initFinishFlag;
    }

    public static void setInitFinishFlag(boolean initFinishFlag) {
        GspDcAgent.initFinishFlag = initFinishFlag;
    }

    /**
     * 设置SDK是否为debug模式
     *
     * @param debug true：debug，false：release settings->debug default-> false
     */
    public static void setDebugMode(boolean debug) {
        // Debug mode also points uploads at testUrl; turning it off leaves the URL unchanged.
        Config.debug_mode = debug;
        if (debug) {
            setCustomTestURL(Config.testUrl);
        }
    }

    /**
     * 设置SDK 数据log地址
     */
    public static void setCustomTestURL(String url) {
        Config.setURL(url);
    }

    public synchronized void init(Context context) {
        // Repeated calls return here; init is synchronized, so two threads cannot both pass this
        // check.
        if (isInitFinishFlag()) {
            Log.d(LOG_TAG, ">>>>>>>>>>>>>>> GspDcAgent already init , exit .>>>>>>>>>>>>>>>");
            return;
        }
        Log.d(LOG_TAG, ">>>>>>>>>>>>>>> GspDcAgent init() begin >>>>>>>>>>>>>>>");
        GspDcAgent.context = context;

        // The unique_key value of this map is sent with every upload as _uniq_key.
        Map<String, Object> map = GspConfigManager.getInstance().getDcConfig(context);

        Config.setUniqueKey((String) map.get("unique_key"));
        Log.d(LOG_TAG, "init-->unique_key:" + Config.getUniqueKey());

        // The queue and timer are built only on the first run that gets this far.
        if (m_timer == null) {
            m_queue = new DataQueue();
            String str = getLocalData();
            JSONArray array = new JSONArray();
            Log.d(LOG_TAG, "init-->str data:" + str);
            if (str != null) {
                try {
                    // Saved data is the list's toString, so entries {"a":"1"},{"b":"2"} and
                    // {"c":"3"} are saved as [{"a":"1"},{"b":"2"}, {"c":"3"}], which parses as
                    // three objects; each is pushed back as its own string and merged again by
                    // DataQueue.push. A parse failure is logged and the queue starts empty.
                    array = new JSONArray(str);
                    for (int i = 0, len = array.length(); i < len; i++) {
                        m_queue.push(array.getString(i));
                    }
                    Log.d(LOG_TAG, "init-->latest data:" + str);
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
            m_timer = new Timer();
            // The first tick runs at once (delay 0), then every POST_INTERVAL ms (20 s); without a
            // connection a tick does nothing and events stay queued.
            m_timer.schedule(new TimerTask() {
                public void run() {
                    if (context != null && NetworkUtils.isConnect(context)) {
                        Log.d(LOG_TAG, "init-->timer executing!");
                        sendToServer();
                    }
                    Log.d(LOG_TAG, "init-->timer executed!");
                }
            }, 0, Config.POST_INTERVAL);
        }
        if (!isInitFinishFlag()) {
            setInitFinishFlag(true);
        }
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< GspDcAgent init() end <<<<<<<<<<<<<<<<");
    }

    public void setGameUserId(String gameUserId) throws GspException {

    }


    public Map moduleInfo() throws GspException {
        return null;
    }

    public String toString() {
        return super.toString();
    }

    protected static DataQueue m_queue = null;
    protected static String m_store;
    protected static Timer m_timer = null;
    protected static final String DATA_COUNT = "gsp_data_count";
    protected static final String DATA_ALL_KEY = "data_all_key";

    /**
     * Writes the shared fields into the caller's map itself, overwriting any keys with the same
     * names, then queues it; _ac_type carries the event code.
     */
    public static void dc(Context context, String acType, Map<String, String> others) {
        if (!isInitFinishFlag()) {
            getInstance().init(context);
        }
        Log.d(LOG_TAG, ">>>>>>>>>>>>>>> dc(" + acType + ") begin >>>>>>>>>>>>>>>");
        String networkType = NetworkUtils.getNetworkType();
        others.put("install_key", GspMetaInfo.getInstallKey());
        others.put("equipment", getEquipment());
        others.put("location", GspMetaInfo.getCountry());

        others.put("gameversion", String.valueOf(GspMetaInfo.getApkVersionName(context)));
        others.put("clienttype", GspMetaInfo.getDeviceModel());
        others.put("clientversion", GspMetaInfo.getOsVersion());
        others.put("time", GspMetaInfo.getBeijingTimeStr());
        String timeZone;
        // Positive offsets get an explicit plus sign: 8 becomes "+8", while -5 stays "-5" and 0
        // gives "0".
        if (GspMetaInfo.getTimeZone() > 0) {
            timeZone = "+" + GspMetaInfo.getTimeZone();
        } else {
            timeZone = Integer.toString(GspMetaInfo.getTimeZone());
        }
        others.put("time_zone", timeZone);
        others.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        others.put("ip", GspMetaInfo.getIpAddress());
        others.put("mac", GspMetaInfo.getMacAddress());
        others.put("networktype", networkType);
        others.put("_ac_type", acType);
        send(others);
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< dc(" + acType + ") end <<<<<<<<<<<<<<<<");
    }

    private static String getEquipment() {
        return GspMetaInfo.isJailbreak() ? "crack" : "nocrack";
    }

    public static void dcUserActivate_11(Context context) {
        logger.d(">>>>>>>>>>>>>>> dcUserActivate_11() begin >>>>>>>>>>>>>>>");
        Map<String, String> others = new HashMap<String, String>();
        others.put("category", "first_open");
        dc(context, "11", others);
        logger.d("<<<<<<<<<<<<<<<< dcUserActivate_11() end <<<<<<<<<<<<<<<<");

    }

    public static void dcDNU_1(Context context, String uTag) {
        logger.d(">>>>>>>>>>>>>>> dcDNU_1() begin >>>>>>>>>>>>>>>");
        Map<String, String> others = new HashMap<String, String>();
        others.put("reference", uTag);
        dc(context, "1", others);
        logger.d("<<<<<<<<<<<<<<<< dcDNU_1() end <<<<<<<<<<<<<<<<");
    }

    public static void dcReceiveNotification_88(Context context, String viralId) {
        Map<String, String> others = new HashMap<String, String>();
        others.put("category", "noti");
        others.put("sub_category", "noti_enter");
        others.put("viral_id", viralId);
        others.put("type", "notification");
        dc(context, "88", others);
    }

    public static void dcOnclickNotification_89(Context context, String viralId) {
        Map<String, String> others = new HashMap<String, String>();
        others.put("category", "noti");
        others.put("sub_category", "noti_enter");
        others.put("viral_id", viralId);
        others.put("type", "notification");
        dc(context, "89", others);
    }

    public static void dcUserOnline_104(Context context) {
        logger.d(">>>>>>>>>>>>>>> dcUserOnline_104() begin >>>>>>>>>>>>>>>");
        ThreadTask task = new ThreadTask(context, getEquipment(),
                GspMetaInfo.getCountry(), String.valueOf(GspMetaInfo
                .getApkVersionCode(context)), Config.DC_ON_LINE);
        // The task never ends, so on API 11 and later it runs on the thread pool rather than on
        // the serial executor that plain execute() uses, where it would block other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {// 如果大于api 11用这个
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        logger.d("<<<<<<<<<<<<<<<< dcUserOnline_104() end <<<<<<<<<<<<<<<<");


    }

    /**
     * Sends an event of type 104 with no extra fields of its own; the equipment, location and
     * version values come from dc(), not from these parameters.
     */
    private static void sessionDataCount(Context context, String equipment,
                                         String location, String version) {
        Map<String, String> others = new HashMap<String, String>();
        dc(context, "104", others);
    }

    /**
     * A null map only logs; otherwise each entry becomes a string member of the JSON object.
     */
    private static void send(Map<String, String> m) {
        if (m != null) {
            JSONObject v = new JSONObject();
            for (String k : m.keySet()) {
                try {
                    v.put(k, m.get(k));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
            Log.d(LOG_TAG, ">>>>>>>>>> 加入到待发送DC队列的数据是：" + v);
            m_queue.push(v.toString());
            // Saves the whole queue after each push, so events survive a restart until the next
            // upload. The queue's lock keeps the sender from removing entries while it is read.
            String all;
            synchronized (m_queue) {
                all = m_queue.clone().toString();
            }
            setLocalData(all);
        } else {
            Log.d(LOG_TAG, ">>>>>>>>>> GspDcmanager send context is null");
        }
    }

    protected static void sendToServer() {
        // Each tick starts a new thread. The saved copy is cleared at once, before the upload
        // finishes, and is written again by the next send.
        Thread sender = new Thread(new DataSender(m_queue));
        sender.start();
        setLocalData(null);
    }

    /**
     * Passing null clears the stored value, so getLocalData then returns null. Nothing is stored
     * until init has set the context.
     */
    protected static void setLocalData(String str) {
        if (context != null) {
            SharedPreferences gspPref = context.getSharedPreferences(DATA_COUNT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = gspPref.edit();
            editor.putString(DATA_ALL_KEY, str);
            editor.commit();
        } else {
            Log.d(LOG_TAG, ">>>>>>>>>> GspDcmanager setLocalData context is null");
        }
    }

    /**
     * Returns null when there is no context or nothing has been saved.
     */
    protected static String getLocalData() {
        String str = null;
        if (context != null) {
            SharedPreferences gspPref = context.getSharedPreferences(DATA_COUNT, Context.MODE_PRIVATE);
            str = gspPref.getString(DATA_ALL_KEY, null);
        } else {
            Log.d(LOG_TAG, ">>>>>>>>>> GspDcmanager setLocalData context is null");
        }
        return str;
    }

    protected static class ThreadTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String equipment;
        private String location;
        private String version;
        private int time;

        public ThreadTask(Context context, String equipment, String location,
                          String version, int time) {
            this.context = context;
            this.equipment = equipment;
            this.location = location;
            this.version = version;
            this.time = time;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Loops for the life of the process, sending event 104 every time ms; an interrupted
            // sleep is ignored and the loop goes on.
            while (true) {
                sessionDataCount(context, equipment, location, version);
                try {
                    Thread.sleep(time);
                } catch (Exception e) {

                }
            }
        }

    }

}
