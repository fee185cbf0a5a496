/*
 * Keeps a queue of failed payment confirmations in local settings and sends them to the payment
 * server again. It also holds the payment and Poseidon hosts and creates Transaction objects for
 * channels. The first PaymentAgent constructed starts a shared Timer that, every 29 seconds while
 * the device is connected, spawns a thread to pop the head of the queue and post it again. A
 * failed resend raises the order's retry count and appends it to the tail, so orders cycle through
 * the queue until one succeeds or exceeds the retry limit. init replaces the singleton from the
 * payment config and then calls onCreate on the channels.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.channel.ChannelHive.ChannelId;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PaymentAgent implements GspModule {
    private static final String TAG = "PaymentAgent";
    /**
     * An order is resent after a failure only while its retry count is at most this. With 10, an
     * order failing at count 10 is requeued as 11 and dropped on its next failure.
     */
    private static final int MAX_REPAIR_RETRY_COUNT = 10;
    /**
     * Replaced by every init call; getInstance creates it lazily with default hosts if nothing has
     * set it yet.
     */
    private static PaymentAgent singleton = null;
    /**
     * Static, but assigned in every constructor call, so the most recently built PaymentAgent
     * decides the host for all callers.
     */
    private static String paymentHost;
    private static String poseidonHost;


    /**
     * Each call pops at most one order and handles it on a new thread, so one timer tick repairs
     * one order. The pop happens before the send, so the queue no longer holds that order while
     * the request is in flight.
     */
    private void repairOrders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FailedOrder o = popFailedOrder();
                Log.i("repairOrders", "prepare repair orders.");
                if (o != null) {
                    Log.i("repairOrders", "prepare repair order: " + o.toString());
                    repairThisOrder(o);
                }
            }
        }).start();
    }
    
    /**
     * Requires the singleton to have been set by getInstance or init first; otherwise singleton is
     * null here.
     */
    public static void startRepair(){
      	singleton.repairOrders();
    }
    
    /**
     * Sends only while PaymentActivity.mActivity is non-null, because it is the context passed to
     * HttpUtil.asyncPost; when it is null the call does nothing.
     */
    private void repairThisOrder(final FailedOrder o) {
        if (PaymentActivity.mActivity != null) {
            HttpCallback callback = new HttpCallback() {
                @Override
                public void onError(int statueCode, String strMessage,
                                    String strDetail) {
                    // Transport errors requeue the order with a higher retry count while it is
                    // within the limit.
                    if (o.getRetry() <= MAX_REPAIR_RETRY_COUNT)
                        retryRepair(o);
                }

                @Override
                public void onSuccess(String strDetail) {
                    Log.i("httpRequest result: ", strDetail);
                    JSONTokener jsonTokener = new JSONTokener(strDetail);
                    try {
                        // The response must parse as a JSON object whose result field equals
                        // success. Any other result is turned into an exception, so it takes the
                        // same retry path as a parse or cast failure.
                        if ("success".equals(((JSONObject) jsonTokener.nextValue()).getString("result")))
                            Log.d(TAG, "Purchase successful.");
                        else {
                            Log.d(TAG, "Purchase failed." + strDetail);
                            throw new Exception(strDetail);
                        }
                        Log.d(TAG, "Purchase is gas. Starting gas consumption.");
                    } catch (Exception e) {
                        Log.e("repairThisOrder", e.getMessage());
                        if (o.getRetry() <= MAX_REPAIR_RETRY_COUNT)
                            retryRepair(o);
                    }
                }
            };
            // The order's stored map is sent as the request parameters unchanged.
            Map<String, String> ps = o.getData();
            confirmOrderHttp(callback, ps);
        }
    }

    private void retryRepair(FailedOrder o) {
        // Incrementing before recording stores the new count with the requeued entry.
        o.setRetry(o.getRetry() + 1);
        recordFailedOrder(o);
    }

    /**
     * Appends the order's string form to the tail of the stored JSON array and writes the whole
     * array back. Together with popFailedOrder, the store acts as a first-in, first-out queue.
     */
    private void recordFailedOrder(FailedOrder failedOrder) {
    	JSONArray ql = null;
    	 try {
	    	  ql = getFailedList();
    	 }
    	 catch (JSONException e) {
             Log.e("recoredFailedOrder", e.getMessage());
             // stored list is unreadable, start a fresh one
             ql = new JSONArray();
         }
        // Entries are stored as strings, not nested objects; popFailedOrder turns them back into
        // orders with FailedOrder.generatorFailedOrder.
        ql.put(failedOrder.toString());
        Log.i("recoredFailedOrder", failedOrder.toString());
         
        String value = ql.toString();
        writeValue(value);

    }
    
    private void writeValue(String value) {
        Context context = GspEnvironment.getInstance().getAndroidContext();    
        Log.i("writeValue", value);
        GspLocalSetting.getInstance().setStringValueByKey(context,
              GspLocalSetting.KEY.pay_failed_orders, value);  
	}

	private JSONArray getFailedList() throws JSONException {
        Context context = GspEnvironment.getInstance().getAndroidContext();    
        // A missing key defaults to an empty array, so an install with nothing stored reads as no
        // pending orders.
        String json = GspLocalSetting.getInstance().getStringValueByKey(context, GspLocalSetting.KEY.pay_failed_orders, "[]");
        Log.i("getFailedList", json);
        
        return new JSONArray(json);
	}

	/**
	 * Returns the head of the queue, or null when the queue is empty or cannot be read, and
	 * rewrites the store without the head. With three stored orders, entries 1 and 2 are copied,
	 * entry 0 is parsed and returned, and a two-entry array is written.
	 */
	private FailedOrder popFailedOrder(){
    	List<Object> newQl = new ArrayList<Object>();
    	FailedOrder ret = null;
    	try {
	    	  JSONArray ql = getFailedList();
	    	  if (ql.length() > 0) {
	    		  for(int i = 1; i < ql.length(); i++) {
	    			  newQl.add(ql.get(i));
	    			  Log.i("newQl add", "" + i);
	    		  }
	    		  ret = FailedOrder.generatorFailedOrder(ql.get(0).toString());
	    		  
	    	  }
    	}
    	catch(Exception e) {
    		Log.e("recoredFailedOrder", e.getMessage());
    	}
    	
    	
        // The store is rewritten on every path, including when the queue was already empty.
        String value = new JSONArray(newQl).toString();
        Log.i("popFailedOrder will write", value);
        writeValue(value);
    	return ret;
    	
    }


    private void confirmOrderHttp(HttpCallback callback, Map<String, String> ps) {
        String gspAppId = GspMetaHive.getInstance().getGspAppId();
        String userId = GspMetaHive.getInstance().getGameUserId();
        // The target is the payment host followed by a fixed path holding the app id and game user
        // id from GspMetaHive. The host must end with a slash, as both defaults do.
        HttpUtil.asyncPost(PaymentActivity.mActivity, callback, getPaymentHost() + "userpayment/53/1/pay/" + gspAppId + "/" + userId, ps);
    }
    

    public static String getPaymentHost() {
        return paymentHost;
    }

    public static String getPoseidonHost() {
        return poseidonHost;
    }

    /**
     * Lazily builds an instance with built-in default hosts when init has not run. Constructing it
     * also starts the repair timer if none exists.
     */
    public static PaymentAgent getInstance() {
        if (singleton == null) {
        	Log.i("PaymentAgent", "init by default");
            singleton = new PaymentAgent("http://payment.paysvc.example/", "http://m.pay.paysvc.example/");
        }
        return singleton;
    }

    @Override
    public void init(Context context) throws GspException {
    	Log.i("PaymentAgent", "init be call");
        Map<String,Object> config =	GspConfigManager.getInstance().getPaymentConfig();
        // Fails fast when the payment config is missing or lacks host. poseidonHost is optional
        // and becomes an empty string when absent; the constructor keeps that value because it
        // only replaces null.
        if(config == null || config.isEmpty()){
            throw new GspException("config won't empty");
        }
        if(!config.containsKey("host")){
            throw new GspException("config key [host] won't empty");
        }
        singleton = new PaymentAgent(config.get("host").toString() ,
                (config.get("poseidonHost") == null)? "" : config.get("poseidonHost").toString());
        Log.i("PaymentAgent", "init complete");
        // Runs after the singleton is replaced, so channel setup can already read the new hosts.
        invokeChannelOnCreate(context);
    }

    /**
     * Rebuilds the singleton and hosts from the current config and calls channel onCreate again.
     * The repair timer is not restarted because it already exists.
     */
    public void reloadConfig(Context context) throws GspException {
        init(context);
    }
    
    /**
     * 调用所有Channel资源的onCreate方法
     * @param context
     */
    public static void invokeChannelOnCreate(Context context){
    	// Calls onCreate on each non-null channel returned by ChannelHive.getNewChannels; a null
    	// or empty map does nothing.
    	Map<ChannelId, Channel> channels = ChannelHive.getNewChannels();
    	if(channels != null && !channels.isEmpty()){
    		Collection<Channel> clist = channels.values();
    		for(Channel c : clist){
    			if(c != null){
    				c.onCreate(context);
    			}
    		}
    	}
    }

    protected PaymentAgent(String paymentH, String poseidonH) {
        this.paymentHost = paymentH;
        this.poseidonHost = (poseidonH == null) ? "http://m.pay.paysvc.example/" : poseidonH;
        // The timer is static and scheduled only on the first construction, so its task stays
        // bound to that first instance through PaymentAgent.this. Later instances only change the
        // static hosts.
        if (m_timer == null) {
            m_timer = new Timer();

            // The first run starts immediately, then repeats every 29000 ms.
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Exceptions are caught inside the task because an uncaught exception in a
                    // TimerTask ends the Timer thread and stops all later ticks.
                    try {
                       	Log.i("m_timer", "start repair schedule");
                        Context context = GspEnvironment.getInstance().getAndroidContext();    
                        // Skips the tick when no Android context is available yet or there is no
                        // connection, leaving the queue untouched.
                        if (context != null && NetworkUtils.isConnect(context)) {
                            PaymentAgent.this.repairOrders();
                        }

                        Log.i("m_timer", "init-->timer executed!");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 29 * 1000);
        }
    }

    protected static Timer m_timer = null;


    @Deprecated
    public Transaction startTransaction(String channelId, Map<String,String> channelParams, Activity context) throws GspException {
       return new Transaction(ChannelId.valueOf(channelId), channelParams, context);
    }

    /**
     * Throws from the Transaction constructor when no channel is registered for the id.
     */
    public Transaction startTransaction(ChannelId channelId, Map<String,String> channelParams, Activity context) throws GspException {
        return new Transaction(channelId, channelParams, context);
    }

    @Override
    public void setGameUserId(String gameUserId) throws GspException {

    }

    @Override
    public Map moduleInfo() throws GspException {
        return null;
    }
}
