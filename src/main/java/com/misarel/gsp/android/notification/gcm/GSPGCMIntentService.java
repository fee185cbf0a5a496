/*
 * Receives GCM callbacks: it gives the library the sender id from the config and sends new or
 * removed registration ids to the GSP server through ServerUtilities. It also unpacks incoming
 * messages for GspNotificationAgent. Registration and unregistration reach the server only when a
 * game user id is stored. Each message's extras default to "" for message and id and to 0 for nid
 * before being passed on. Deleted-message and error callbacks only log.
 */
package com.misarel.gsp.android.notification.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.notification.GspNotificationAgent;
import com.misarel.gsp.android.notification.ServerUtilities;

public class GSPGCMIntentService extends GCMBaseIntentService {

    public static final String LOG_TAG = GSPGCMIntentService.class.getName();

    @Override
    protected String[] getSenderIds(Context context) {
        // Reads the same sender_id key that init checked before starting GCM registration.
        String senderId = (String) GspConfigManager.getInstance()
                .getNotificationConfig(context).get("sender_id");
        return new String[]{senderId};
    }

    /**
     * Method called on device registered
     */
    @Override
    protected void onRegistered(final Context context, String registrationId) {
        Log.i(LOG_TAG, "Device registered: regId = " + registrationId + ",notification reg game server");

        String gameUserId = GspMetaHive.getInstance().getGameUserId();
        String macAddress = GspMetaInfo.getMacAddress(context);
        Log.d(LOG_TAG, "macAddress=" + macAddress);

        // Without a user id the new id stays only on the device. A later setGameUserId runs init
        // again, finds this id non-empty and registers it then.
        if (gameUserId != null && !"".equals(gameUserId)) {
            ServerUtilities.register(context, gameUserId, registrationId, macAddress);
        }

    }

    /**
     * Method called on device unregistered
     * */
    @Override
    protected void onUnregistered(final Context context, String registrationId) {
        Log.d(LOG_TAG, "Device unregistered");
        String gameUserId = GspMetaHive.getInstance().getGameUserId();
        String macAddress = GspMetaInfo.getMacAddress(context);

        // Server unregistration only happens when the server side was recorded as registered and a
        // user id is known.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            if (gameUserId != null && !"".equals(gameUserId)) {
                Log.d(LOG_TAG, "ServerUtilities.unregister begin");
                ServerUtilities.unregister(context, gameUserId, registrationId, macAddress);
            } else {
                Log.d(LOG_TAG, "GCMRegistrar gameUserId is null");
            }
        } else {
            // This callback results from the call to unregister made on
            // ServerUtilities when the registration to the server failed.
            Log.d(LOG_TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i("onMessage", "Received message");

        String msg = "";
        String id = "";

        //@para nid 同一款游戏下的，不同状态栏通知ID, 响铃提示，内容相同时，为了防止消息拥堵，可以使用相同的nid。
        //相同的nid，后面的消息会覆盖前一个。如果不传则使用默认的nid 从0开始。
        int nid = 0;

        // Absent extras keep the "" defaults, so handleNotification never receives null.
        if(intent.getStringExtra("message") != null) {
            msg = intent.getStringExtra("message");
        }

        if(intent.getStringExtra("id") != null) {
            id = intent.getStringExtra("id");
        }

        if(intent.getStringExtra("nid") != null) {
            String snid = intent.getStringExtra("nid");
            // A non-numeric nid such as "abc" leaves nid at 0, sharing the default notification
            // slot.
            try {
                nid = Integer.parseInt(snid);
            } catch (Exception e) {
                Log.d("onMessage", "nid is not int");
            }
        }

        Log.d("onMessage", "msg="+msg+",id="+id+",nid="+nid);

        GspNotificationAgent.getInstance().handleNotification(context, msg, id, nid);
    }

    /**
     * Method called on Receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(LOG_TAG, "Received deleted messages notification:"+total);
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        Log.d(LOG_TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d(LOG_TAG, "Received recoverable error: " + errorId);
        // The base class decides whether the library retries.
        return super.onRecoverableError(context, errorId);
    }

}
