/*
 * Reads the notification settings and starts one of two push channels, then turns each message
 * received on either channel into a status-bar notification. For GCM it registers the device
 * through GCMRegistrar and sends the registration id to the GSP server on a background task. For
 * GCN it starts NotificationService, which polls a push URL. Both channels end in
 * handleNotification. The static isGcm flag records which channel init chose, and mRegisterTask
 * holds any registration still running, so destroy only undoes what init started.
 */
package com.misarel.gsp.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.notification.gcn.NotificationService;

import java.util.Map;

/**
 * 使用Google的GCM或者GSP的GCN方式实现推送服务功能的管理类
 * <p>1.初始化推送服务，通知GSP服务器端从gcn或gcm Server收取信息 </p>
 * <p>2.当收到推送消息后，发到GSP转发到结果测量服务端 </p>
 */
public class GspNotificationAgent implements GspModule {


    /**
     * 推送服务提供商
     */
    public enum TYPE {
        GCM,
        GCN
    }

    public static final String LOG_TAG = GspNotificationAgent.class.getName();

    private static GspNotificationAgent instance = new GspNotificationAgent();

    /**
     * Set only by init and read by destroy. It stays false when is_open is not "true" or
     * service_type matches neither type.
     */
    private static boolean isGcm = false;

    /**
     * Non-null only while a GSP-server registration is running; onPostExecute clears it and
     * destroy cancels it.
     */
    private AsyncTask<Void, Void, Void> mRegisterTask = null;

    private GspNotificationAgent() {
    }

    /**
     * 单例方法
     *
     * @return gsp推送模块的对象
     */
    public static GspNotificationAgent getInstance() {
        return instance;
    }

    /**
     * 初始化该模块
     *
     * @param context 安卓上下文
     * @throws GspException 异常表示初始化过程中出现了问题
     */
    @Override
    public void init(Context context) throws GspException {
        Log.d(LOG_TAG, ">>>>> Begin init Gsp Notification Module >>>>>");
        // Every config value is cast to String, so a value of another type fails here with a
        // ClassCastException instead of a GspException.
        Map<String, Object> configInfo = GspConfigManager.getInstance()
                .getNotificationConfig(context);
        if (configInfo == null || configInfo.isEmpty()) {
            throw new GspException(" Notification module init interrupt, the config is null ");
        }
        String isOpen = (String) configInfo.get("is_open");
        String serviceType = (String) configInfo.get("service_type");
        if (isOpen == null) {
            throw new GspException(" Notification module init interrupt, the is_open is null ");
        }
        if (serviceType == null) {
            throw new GspException(" Notification module init interrupt, the service_type is null ");
        }

        // Any is_open other than a case-insensitive "true" leaves the module idle without error,
        // as does a service_type matching neither GCM nor GCN.
        if (isOpen.equalsIgnoreCase("true")) {

            // TYPE.GCM.toString() is "GCM", so "gcm" or "Gcm" in the config also selects this
            // branch.
            if (serviceType.equalsIgnoreCase(TYPE.GCM.toString())) {
                isGcm = true;
                String senderId = (String) configInfo.get("sender_id");
                if (senderId == null || "".equalsIgnoreCase(senderId)) {
                    throw new GspException(" Notification module init interrupt, the sender_id is required ");
                }
                Log.d(LOG_TAG, "notification module ,the senderId=" + senderId);
                registeredForGcm(context, senderId);
            } else if (serviceType.equalsIgnoreCase(TYPE.GCN.toString())) {
                isGcm = false;
                // Either value may be null; NotificationService then keeps its own period and URL.
                String loopPeriod = (String) configInfo.get("loop_period");
                String pushUrl = (String) configInfo.get("push_url");
                // The GCN credentials come from GspMetaHive, not from the notification config.
                String gspAppId = GspMetaHive.getInstance().getGspAppId();
                String gspAppKey = GspMetaHive.getInstance().getGspAppSecret();
                registeredForGcn(context, gspAppId, gspAppKey, loopPeriod, pushUrl);
            }
        }
    }

    @Override
    public void setGameUserId(String gameUserId) throws GspException {
        // Re-running init lets the GCM path, which stops early while no game user id is stored,
        // finish the server registration. Without a stored context nothing happens.
        Context context = GspEnvironment.getInstance().getAndroidContext();
        if (context != null) {
            init(context);
        }
    }

    @Override
    public Map moduleInfo() throws GspException {
        return null;
    }



    /**
     * Gsp提供的推送服务实现方法
     *
     * @param context  android上下文
     * @param gspAppId gsp游戏id
     * @param gspAppKey gsp游戏密钥
     * @param period 轮询周期，单位毫秒
     * @param pushUrl 推送服务器地址
     */
    public void registeredForGcn(Context context, String gspAppId, String gspAppKey, String period, String pushUrl) {

        //开启GCN后台服务
        Intent intent = new Intent(context, NotificationService.class);
        // These keys must match the ones NotificationService.onStartCommand reads, including the
        // lower-case "pushurl".
        intent.putExtra("gspAppId", gspAppId);
        intent.putExtra("gspAppKey", gspAppKey);
        intent.putExtra("period", period);
        intent.putExtra("pushurl", pushUrl);
        // Once the service has started, later starts are ignored, so a second call does not change
        // the period or URL.
        context.startService(intent);
    }

    /**
     * Google提供的推送服务实现方法
     *
     * @param context android上下文
     * @param senderId GCM sender id
     */
    private void registeredForGcm(final Context context, String senderId) {

        // These checks throw when the device or manifest lacks GCM support. Catching them here
        // lets init return normally on such devices.
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
        } catch (Exception e) {
            e.printStackTrace();
            // 防止没有google service后无法启动
            Log.i("registeredOnGCMServer", "no google api service");
            return;
        }

        final String regId = GCMRegistrar.getRegistrationId(context);
        Log.d(LOG_TAG, "notification module ,从Google服务器获得的RegistrationId=" + regId);
        // An empty id means GCM has no registration yet. register works asynchronously, and
        // GSPGCMIntentService.onRegistered then sends the new id to the GSP server.
        if (regId.equals("")) {
            // 没有注册，进行注册
            Log.d(LOG_TAG, "notification module ,从Google服务器获得的RegistrationId是空串，重新注册");
            GCMRegistrar.register(context, senderId);
        } else {

            final String gameUserId = GspMetaHive.getInstance().getGameUserId();
            Log.d(LOG_TAG, ">>>>> gameUserId=" + gameUserId);
            // With no user id the server call is skipped; a later setGameUserId runs init again
            // and reaches this point with the id set.
            if (gameUserId == null || "".equalsIgnoreCase(gameUserId)) {
                Log.d(LOG_TAG, ">>>>> gameUserId is null,return...");
                return;
            }

            // Gives the calling thread a Looper before the AsyncTask is built on it.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            mRegisterTask = new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // 注册
                    String macAddress = GspMetaInfo.getMacAddress(context);
                    Log.d(LOG_TAG, "macAddress=" + macAddress);

                    boolean successRegisteredOnServer =
                            ServerUtilities.register(context, gameUserId, regId, macAddress);
                    // If the GSP server rejects the id, the GCM registration is dropped as well,
                    // which leads to the onUnregistered callback in GSPGCMIntentService.
                    if (!successRegisteredOnServer) {
                        // 注册失败，取消注册
                        GCMRegistrar.unregister(context);
                    } else {
                        Log.d(LOG_TAG, "notification module ,成功将从GCM获得的RegId注册到GSP服务端");
                    }
                    return null;

                }

                @Override
                protected void onPostExecute(Void result) {
                    mRegisterTask = null;
                }
            };
            // From Honeycomb on, plain execute runs tasks one at a time; the thread-pool executor
            // runs this one in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mRegisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
            } else {
                mRegisterTask.execute(null, null, null);
            }
        }

    }

    /**
     * 模块注销方法
     *
     * @param context android上下文
     */
    public void destroy(Context context) {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        if (isGcm) {
            GCMRegistrar.onDestroy(context);
        }
    }

    /**
     * 消息处理方法,游戏可以调用此方法来强制处理推送消息
     *
     * @param context android上下文
     * @param message 消息内容
     * @param id      消息id
     * @param nid     消息栏通知id 相同的话，新消息会覆盖旧消息
     */
    public void handleNotification(Context context, String message, String id, int nid) {

        // The notification is posted first, then the raw message is broadcast. Receipt is reported
        // only when both id and message are non-empty. Both callers pass "" rather than null for
        // missing values.
        generateNotification(context, message, id, nid);

        Intent handleIntent = new Intent("com.misarel.gsp.android.notification.HANDLE_MESSAGE");
        handleIntent.putExtra("gsp.notify", message);
        context.sendBroadcast(handleIntent);

        // For example, a GCN message with no "id" field arrives with id "" and is shown but not
        // reported.
        if (id.length() > 0 && message.length() > 0) {
            Log.d(LOG_TAG, "ready dc 88 point");
            GspDcAgent.dcReceiveNotification_88(context, id);
        }
    }

    /**
     * 在游戏状态栏生成一条通知
     *
     * @param context android上下文
     * @param message 事件信息
     * @param id      事件id
     * @param nid     消息栏通知id
     */
    private void generateNotification(Context context, String message, String id, int nid) {
        String title = GspMetaInfo.getAppName(context);

        int icon = GspMetaInfo.getIcon(context);
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // nid serves as both the notification id and the PendingIntent request code. A second
        // message with the same nid therefore replaces the earlier notification, and
        // FLAG_UPDATE_CURRENT swaps in the new id and msg extras.
        Notification notification = new Notification(icon, message, when);
        String packageName = context.getApplicationInfo().packageName;
        Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("msg", message);
        // CLEAR_TOP with SINGLE_TOP reuses a running launch activity, which receives the extras
        // through onNewIntent instead of a fresh start.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, nid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, message, pi);

        // Removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(nid, notification);
    }

}
