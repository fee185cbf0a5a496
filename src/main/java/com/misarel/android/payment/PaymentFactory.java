/*
 * Builds Payment objects by starting a Transaction through the PaymentAgent singleton, always with
 * the WEBVIEW channel id and the activity taken from MainActivityHolder at construction. Each
 * create method returns null when startTransaction throws a GspException, after logging it, so
 * callers must check the result before calling recharge.
 */
package com.misarel.android.payment;

import android.app.Activity;
import android.util.Log;

import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Transaction;
import com.misarel.gsp.android.payment.channel.ChannelHive;

import java.util.HashMap;
import java.util.Map;

public class PaymentFactory {

    public PaymentFactory(String gspAppId, String gspAppKey, String uid)
    {
        this.gspAppId = gspAppId;
        this.gspAppKey = gspAppKey;
        this.uid = uid;
        this.act = MainActivityHolder.ACTIVITY;
    }

    private final String gspAppId;
    private final String gspAppKey;
    private final String uid;

    /**
     * Captured when the factory is built, so MainActivityHolder.ACTIVITY must be set first; it is
     * passed to every startTransaction call.
     */
    private Activity act;
    
    /**
     * Passes appPublicKey under the "appPublicKey" channel parameter; a null result means
     * startTransaction threw.
     */
    public Payment createGooglePayment(String appPublicKey) {
        Map<String, String> channelParams = new HashMap<String, String>();
        Payment payment;
        try { 
        	channelParams.put("appPublicKey", appPublicKey);
            Transaction t = PaymentAgent.getInstance().startTransaction( ChannelHive.ChannelId.WEBVIEW, channelParams, act);
            payment = new Payment(t);
        } catch (GspException e) {
            Log.e("payment", "create Transaction error: " + e.getMessage(), e);
            payment = null;
        }
        return payment;
    }
    
    /**
     * Same flow as createGooglePayment but with an empty channel parameter map.
     */
    public Payment createGashPayment() {
    	Map<String, String> channelParams = new HashMap<String, String>();
        Payment payment;
        try {
            Transaction t = PaymentAgent.getInstance().startTransaction( ChannelHive.ChannelId.WEBVIEW, channelParams, act);
            payment = new Payment(t);
        } catch (GspException e) {
            Log.e("payment", "create Transaction error: " + e.getMessage(), e);
            payment = null;
        }
        return payment;
    }
}
