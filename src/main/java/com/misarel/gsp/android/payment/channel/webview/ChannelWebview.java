/*
 * Recharges by handing PaymentActivity the callback, the app secret and a parameter map, then
 * opening its web view on the payment host for the current app and game user.
 */
package com.misarel.gsp.android.payment.channel.webview;

import android.app.Activity;
import android.content.Context;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.payment.PaymentActivity;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;

import java.util.HashMap;
import java.util.Map;

/**
 * The WEBVIEW channel: recharges through the payment server's pay page, shown in PaymentActivity.
 */
public class ChannelWebview extends Channel {

    static {
        // One shared instance is registered, so every WEBVIEW recharge goes through it.
        ChannelHive.registerChannel(ChannelHive.ChannelId.WEBVIEW, new ChannelWebview());
    }

    @Override
    public void recharge(Map<String, String> channelParams, int coinAmount, String extend, Context context,
            TransactionCallback callback) {
        GspMetaHive hive = GspMetaHive.getInstance();
        PaymentActivity.setCallback(callback);
        PaymentActivity.setAppSecretKey(hive.getGspAppSecret());
        // Copies channelParams so the caller's map is not changed. amount and extend overwrite
        // keys of the same name, so coinAmount 100 becomes amount=100; a null extend leaves any
        // extend already in channelParams.
        Map<String, String> params = new HashMap<String, String>(channelParams);
        params.put("amount", String.valueOf(coinAmount));
        if (extend != null) {
            params.put("extend", extend);
        }
        // context must be an Activity; any other Context fails this cast with ClassCastException.
        PaymentActivity.showWebViewActivity(PaymentAgent.getPoseidonHost(), params, hive.getGspAppId(),
                hive.getGameUserId(), (Activity) context);
    }
}
