/*
 * Runs SMS purchases through the SMSPurchase SDK and reports each result to an InvokeCallback on
 * the GL thread. The constructor starts SDK initialization and reads a channel id from an XML
 * resource. buy() orders at once if onInitFinish has already reported code 1000. Otherwise it
 * stores an initCallback and calls smsInit again, so the order starts when init succeeds. An
 * orderInProcess flag and its timestamp refuse a second buy() for ten seconds, or until the
 * handler clears the flag after a billing result or a failed init. onBillingFinish turns codes
 * 1001 and 1214 into success and any other code into an error.
 */
package com.misarel.android.operatorpayment.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.PurchaseCode;
import mm.sms.purchasesdk.SMSPurchase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IAPPayment implements OPPayment, OnSMSPurchaseListener {

    private static final String TAG = "IAPPayment";

    /**
     * Static, so every instance uses the context passed to the most recent constructor for init,
     * orders and toasts.
     */
    private static Context mContext;

    // 通过setAppInfo设置
    private static final String APPID = "YOUR_MM_APP_ID";
    // 通过setAppInfo设置
    private static final String APPKEY = "YOUR_MM_APP_KEY";
    /**
     * Classpath resource that loadChannelID reads for a channel element.
     */
    private static final String CHANNEL_FILE = "mmiap.xml";
    /**
     * Null when the resource is missing, cannot be parsed or has no channel element.
     */
    private String channelId;

    /**
     * Static SDK object from SMSPurchase.getInstance(); each constructor call sets its app info
     * again and starts init.
     */
    private static SMSPurchase smsPurchase;

    /**
     * Returned by getPaymentInfo and passed to onSuccess; doPayment overwrites its orderId entry,
     * so it holds the id of the most recent order.
     */
    private final Map<String, String> extraInfo;

    /**
     * Handler message codes; INIT_FINISH carries the init status in arg1.
     */
    public static final int INIT_FINISH = 10000;
    public static final int BILL_FINISH = 10001;
    /**
     * Set by buy() and cleared by the handler or by the smsInit exception path in buy(); together
     * with processTimestamp it refuses overlapping orders for TIMEOUT ms.
     */
    private boolean orderInProcess;
    private long processTimestamp;
    private InvokeCallback initCallback;
    private InvokeCallback purchaseCallback;
    /**
     * Set to true only when onInitFinish receives code 1000, and never set back to false here.
     */
    private boolean smsPurchaseInited;
    /**
     * Lock window in milliseconds, compared with the gap since processTimestamp.
     */
    private static final long TIMEOUT = 10 * 1000;

    /**
     * A billing callback, or an init callback that failed (arg1 is its code), clears the in-process
     * flag here on the handler's thread. That frees buy() before the 10 second timeout runs out. A
     * successful init leaves it set, as the order it releases is still running.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "handleMessage " + msg.what);
            // BILL_FINISH messages are built without arg1, so arg1 is 0 and the flag always
            // clears; an INIT_FINISH with arg1 1000 is the only message that leaves it set.
            if (msg.what == BILL_FINISH || msg.arg1 != 1000) {
                orderInProcess = false;
            }
        }
    };

    public IAPPayment(Context context) {
        mContext = context;
        smsPurchase = SMSPurchase.getInstance();
        smsPurchase.setAppInfo(APPID, APPKEY, 3);
        // Init starts here, so a later buy() can order at once once onInitFinish has reported
        // 1000; this object is the listener for the result.
        smsPurchase.smsInit(mContext, this);

        // These two fixed entries go with every success result next to the per-order orderId.
        extraInfo = new HashMap<String, String>();
        extraInfo.put("consumer", "chinaMobile");
        extraInfo.put("consumer_currency", "CNY");

        channelId = loadChannelID(context);
        Log.d(TAG, "init IAPPayment:channelId=" + channelId);
    }

    /**
     * Opens the resource through the class loader of the context's class and joins its lines with
     * the line breaks dropped. Returns null if the resource is absent or reading throws.
     */
    public static String getResFileContent(Context context, String fileName) {
        String res = null;
        try {
            InputStream is = context.getClass().getClassLoader()
                    .getResourceAsStream(fileName);
            if (is != null) {
                BufferedReader con = new BufferedReader(new InputStreamReader(is));
                StringBuilder buf = new StringBuilder();
                while (con.ready()) {
                    buf.append(con.readLine());
                }
                con.close();
                res = buf.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "getResFileContent exception", e);
        }

        return res;
    }

    /**
     * Parses the joined resource text as XML and returns the text of the last channel element met,
     * since each match overwrites the one before. Returns null if the resource is missing.
     */
    public String loadChannelID(Context context) {
        String channelStr = getResFileContent(context, CHANNEL_FILE);
        String channelId = null;
        if (channelStr == null) {
            return null;
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();

            byte[] data = channelStr.getBytes();

            ByteArrayInputStream channelInput = new ByteArrayInputStream(data);
            xmlPullParser.setInput(channelInput, "utf-8");
            int event = xmlPullParser.getEventType(); // 产生初始事件

            while (event != XmlPullParser.END_DOCUMENT) {
                String nodeName;
                switch (event) {
                case XmlPullParser.START_DOCUMENT:

                    break;
                case XmlPullParser.START_TAG:

                    nodeName = xmlPullParser.getName();
                    if ("channel".equals(nodeName)) {
                        // nextText moves the parser to the element's end tag, so the next() below
                        // steps past the whole element.
                        channelId = xmlPullParser.nextText();
                    }

                    break;
                case XmlPullParser.END_TAG:

                    break;
                default:
                    break;
                }

                event = xmlPullParser.next(); // 下一个事件.

            }

            channelInput.close();

        } catch (Exception e) {
            // A parse error throws away any id already read.
            channelId = null;
            Log.e(TAG, "loadChannelID exception", e);
        }
        return channelId;
    }

    /**
     * Refuses a null param, then refuses a new order while one is unfinished and less than TIMEOUT
     * ms old. Otherwise it records the lock and callback and either orders at once or waits for
     * init. Example: a buy at t=0 takes the lock; a buy at t=4000 with no result yet only gets a
     * toast; at t=10000 the gap equals TIMEOUT, the check fails and a new order starts.
     */
    @Override
    public void buy(final Map<String, String> param, final InvokeCallback callback) {
        // check input param
        if (param == null) {
            // This early return leaves orderInProcess and processTimestamp unchanged.
            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(0, "param not valid");
                }
            });
            return;
        }
        long curTime = System.currentTimeMillis();
        // added timeout here.
        if (orderInProcess && ((curTime - processTimestamp) < TIMEOUT)) {
            // The refused call gets no callback, only a toast.
            MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "正在处理中，请稍等", Toast.LENGTH_LONG).show();
                }

            });
            return;
        }
        orderInProcess = true;
        processTimestamp = curTime;
        // Stored for onBillingFinish, which has no other way to reach the caller.
        purchaseCallback = callback;
        if (smsPurchaseInited) {
            doPayment(param, callback);
        } else {
            // Wraps the caller's callback so that a successful init goes straight into doPayment.
            // Init failures reach the caller on whatever thread calls onInitFinish.
            initCallback = new InvokeCallback() {
                @Override
                public void onSuccess(Object data) {
                    doPayment(param, callback);
                }

                @Override
                public void onError(int code, String msg) {
                    callback.onError(code, msg);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            };
            try {
                // The result arrives in onInitFinish, which uses initCallback once and then sets
                // it to null.
                smsPurchase.smsInit(mContext, this);
            } catch (Exception e) {
                Log.e(TAG, "smsInit Exception", e);
                // Lock and pending callback are cleared here, so the next buy() is not refused.
                orderInProcess = false;
                initCallback = null;
                MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(0, "smsInit Exception");
                    }
                });
                return;
            }
        }
    }

    private void doPayment(final Map<String, String> param, final InvokeCallback callback) {
        // A missing key gives null, which is passed to smsOrder unchanged.
        final String payCode = param.get("mmPayCode");
        final String extraData = param.get("extraData");
        final String orderId;
        if (smsPurchaseInited) {
            // A fresh id is stored in extraInfo before ordering, so the map given to onSuccess
            // carries this order's id; the id itself is not handed to smsOrder.
            orderId = OrderIdGenerator.genOrderId();
            extraInfo.put("orderId", orderId);
            MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // smsOrder runs on the UI thread, and its result comes back through
                    // onBillingFinish.
                    smsPurchase.smsOrder(mContext, payCode, IAPPayment.this, extraData);
                }

            });

        } else {
            MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivityHolder.ACTIVITY, "请稍等，支付初始化尚未完成",
                            Toast.LENGTH_SHORT).show();

                }
            });
            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(0, "SMSPurchase init not completed yet.");
                }
            });
        }
    }

    /**
     * On success the caller gets the shared extraInfo map, not orderInfo.
     */
    @Override
    public void onBillingFinish(final int code, HashMap orderInfo) {
        Log.d(TAG, "onBillingFinish, status code = " + code);
        // This is posted before the result is sent, so a new buy() can start while the callback
        // for this one is still queued on the GL thread; that is why the callback is taken now.
        final InvokeCallback purchaseCallback = this.purchaseCallback;
        handler.obtainMessage(BILL_FINISH).sendToTarget();

        // Codes 1001 and 1214 both count as success; any other code becomes onError with the SDK's
        // description text.
        if (code == 1001 || code == 1214) {
            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    purchaseCallback.onSuccess(extraInfo);
                }
            });
        } else {
            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    purchaseCallback.onError(code, PurchaseCode.getDescription(code));
                }
            });
            Log.e(TAG, "onBillingFinish failed:" + PurchaseCode.getDescription(code) + ":"
                    + PurchaseCode.getReason(code));

        }

    }

    // sdk初始化的回调函数
    @Override
    public void onInitFinish(int code) {
        Log.d(TAG, "Init finish, status code = " + code);
        // 在线程中唤醒主线程，传递初始化的值
        handler.obtainMessage(INIT_FINISH, code, 0).sendToTarget();
        // smsPurchaseInited is set before initCallback runs because doPayment checks it and would
        // otherwise report that init has not completed.
        if (code == 1000) {
            smsPurchaseInited = true;
            // initCallback is null unless a buy() is waiting on init; clearing it after one use
            // stops a second init result from starting the same order twice.
            if (initCallback != null) {
                initCallback.onSuccess(null);
                initCallback = null;
            }
            Log.d(TAG, "isSmsPurchaseInited:" + PurchaseCode.getDescription(code));
        } else {
            if (initCallback != null) {
                // Code 1110 also shows a toast before the error is passed on.
                if (code == 1110) {
                    MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "需要激活一次之后才可以正常购买哦~", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Called directly on the thread that delivered onInitFinish, not posted to the GL
                // thread.
                initCallback.onError(code, "Purchase init failed");
                initCallback = null;
            }
            Log.e(TAG, "smsPurchaseInitFailed:" + PurchaseCode.getDescription(code));
        }

    }

    @Override
    public Map<String, String> getPaymentInfo() {
        // Returns the field itself, so callers see later orderId changes.
        return extraInfo;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getChannelId() {
        // Null if loadChannelID found no channel.
        return channelId;
    }

    @Override
    public void onDestroy() {

    }

}
