/*
 * Hosts the payment web page in a PaymentView and reports each payment's outcome to a static
 * TransactionCallback. A caller opens it in one of two ways. showWebViewActivity validates its
 * arguments and builds the page URL from host and query parameters. startSDKActivity opens it
 * without a URL for a channel-driven flow. The page signals back through URLs starting with
 * paycallback, which loadurl routes to either the newer payment handler or the older one that also
 * encrypts and decrypts strings with the app key. Outcomes go through static callbackOn methods
 * that post to one shared Handler, and lifecycle events are forwarded to the current Channel.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.base.net.PaymentRequest;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.dc.PaymentTrack;
import com.misarel.gsp.android.payment.encoding.URLParserUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {
    private static final String LOG_TAG = PaymentActivity.class.getName();
    /**
     * Static, so every instance shares it; onDestroy forwards the event and then clears it.
     */
    protected static Channel nowChannel;
    /**
     * Used by the page's encode and decode commands and passed to PaymentRequest when cancelling
     * an order.
     */
    static String m_app_secretKey;
    private PaymentView mPaymentView;
    Context ctx;
    String m_order_number;
    String m_sessionKey;
    /**
     * Starts as success. Only a newer-page result that is neither success nor cancel sets it
     * false, which makes closeAfterPay report errorCode and errorMessage instead.
     */
    boolean isPaySuccess = true;
    GspErrorCode errorCode = GspErrorCode.UNKNOWN;
    String errorMessage = "has error";
    static TransactionCallback callback;
    /**
     * Unless this equals NO, ignoring case, closing first asks through ConfirmExit. The older
     * page's confirm command overwrites it with its needconfirm parameter.
     */
    String needConfirm = "YES";

    private static PaymentStartActivityCallback paymentStartActivityCallback;
    /**
     * Set once an abort, pending or cancel outcome has been handled, so closeAfterPay then
     * finishes without reporting success or failure as well.
     */
    private boolean closeWhenHasCallback = false;

    /**
     * Lets whoever called startSDKActivity observe this activity's create, stop and destroy; it is
     * cleared during onDestroy.
     */
    public static interface PaymentStartActivityCallback {
        void onCreate(PaymentActivity act);
        void onDestroy();
        void onStop();
    }

    /**
     * Message codes for the handler below; each code maps to exactly one TransactionCallback
     * method.
     */
    static final int HANDLER_SUCCESS = 100000;
    static final int HANDLER_FAILED = 100001;
    static final int HANDLER_ABORT = 100002;
    static final int HANDLER_PENDDING = 100003;

    /**
     * Runs the callback for each posted outcome. The static callback is read when the message is
     * handled, not when it was posted, so if it is null at that moment the outcome is dropped.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SUCCESS:
                    String orderID = msg.getData().getString("orderID");
                    if (callback != null) {
                        callback.onSuccess(orderID);
                    }
                    break;
                case HANDLER_FAILED:
                    Bundle b = msg.getData();
                    String eCode = b.getString("eCode");
                    String eMessage = b.getString("eMessage");

                    if (callback != null) {
                        // eCode was written with name(), so valueOf maps it back to the same
                        // constant.
                        callback.onFailed(GspErrorCode.valueOf(eCode),
                                eMessage);
                    }
                    break;
                case HANDLER_ABORT:
                    orderID = msg.getData().getString("orderID");

                    if (callback != null) {
                        callback.onAbort(orderID);
                    }
                    break;
                case HANDLER_PENDDING:
                    orderID = msg.getData().getString("orderID");
                    if (callback != null) {
                        callback.onPending(orderID);
                    }
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Set to the most recently created instance so that onCloseWebView can finish it from static
     * code.
     */
    public static PaymentActivity mActivity = null;
    /**
     * Chooses between loadurlPayment and loadurlPosidon for every URL this activity loads; each
     * showWebViewActivity call sets it.
     */
    private static boolean newPaymentWeb = false;

    /**
     * Each callbackOn method packs its values into a Bundle and posts to the shared handler
     * instead of calling the callback directly, so the callback runs later from the handler's
     * message queue.
     */
    public static void callbackOnFailed(GspErrorCode eCode, String eMessage) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("eCode", eCode.name());
        b.putString("eMessage", eMessage);
        msg.setData(b);

        msg.what = HANDLER_FAILED;
        handler.sendMessage(msg);
    }

    public static void callbackOnSuccess(String orderID) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("orderID", orderID);
        msg.setData(b);

        msg.what = HANDLER_SUCCESS;
        handler.sendMessage(msg);
    }

    public static void callbackOnAbort(String orderID) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("orderID", orderID);
        msg.setData(b);

        msg.what = HANDLER_ABORT;
        handler.sendMessage(msg);
    }

    public static void callbackOnPending(String orderID) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("orderID", orderID);
        msg.setData(b);

        msg.what = HANDLER_PENDDING;
        handler.sendMessage(msg);
    }

    static PaymentTrack tracker;

    /**
     * Kept from the last showWebViewActivity call and reused in tracking events and cancel
     * requests.
     */
    static String userId = "";
    static String appId = "";
    static String payServer = "";
    static String serverHost = "";

    public static void showWebViewActivity(String host,
                                           Map<String, String> params, String app_id, String user_id,
                                           Activity act, boolean useNewPaymentWeb) {
        newPaymentWeb = useNewPaymentWeb;
        appId = app_id;
        if (appId == null || appId.equals("")) {
            gotError(GspErrorCode.INVALID_ARGUMENT, "appId is empty");
            return;
        }

        serverHost = host;
        tracker = new PaymentTrack(act, host, app_id);
        payServer = serverHost + "view/tw_m.jsp";
        if (payServer == null || payServer.equals("")) {
            gotError(GspErrorCode.INVALID_ARGUMENT, "pay_Server is empty");
            return;
        }

        if (params == null) {
            gotError(GspErrorCode.INVALID_ARGUMENT, "params is empty");
            return;
        }
        userId = user_id;
        if (userId == null || userId.equals("")) {
            gotError(GspErrorCode.INVALID_ARGUMENT, "userId is empty");
            return;
        }


        Intent intent = new Intent();
        // With a null activity nothing starts and no error is reported.
        if (act != null) {
            Uri.Builder builder = Uri.parse(payServer).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            Uri content_uri = builder.build();
            intent.setData(content_uri);
            intent.setClass(act, PaymentActivity.class);
            act.startActivity(intent);
        }

    }

    /**
     * Logs the error, records a tracking event with the user and the URL-encoded message, then
     * posts a failure to the callback.
     */
    private static void gotError(GspErrorCode errorCode, String message) {
        Log.e(String.valueOf(errorCode), message == null ? "" : message);
        // tracker is only created once an app id has been accepted
        if (tracker != null) {
            tracker.dc("user=" + userId + "&result=failed&ecode=" + errorCode
                    + "&emsg=" + URLEncoder.encode(message));
        }
        callbackOnFailed(errorCode, message);
    }

    /**
     * Uses the older page flow by passing false for the newer payment page.
     */
    public static void showWebViewActivity(String pay_Server,
                                           Map<String, String> params, String app_id, String user_id,
                                           Activity act) {
        showWebViewActivity(pay_Server, params, app_id, user_id, act, false);
    }

    /**
     * Opens the activity without a URL. onCreate then uses the dialog theme and shows a loading
     * text while the given channel drives the payment.
     */
    public static void startSDKActivity(Context starter, Channel channel,
                                        PaymentStartActivityCallback callback) {
        Intent payPaymentIntent = new Intent(starter, PaymentActivity.class);
        paymentStartActivityCallback = callback;
        nowChannel = channel;
        Log.i(LOG_TAG, "startSDKActivity");
        starter.startActivity(payPaymentIntent);
    }

    public static void setChannel(Channel channel) {
        nowChannel = channel;
    }

    public static void setAppSecretKey(String key) {
        m_app_secretKey = key;
    }

    public static void setCallback(TransactionCallback callback) {
        PaymentActivity.callback = callback;
    }


    public void closeActivity(View v) {
        closeMe();
    }

    protected void closeMe() {
        if (needConfirm.equalsIgnoreCase("NO")) {
            Log.i("closeMe", "ignore");
            closeAfterPay();
        } else {
            Log.i("closeMe", "not ignore");
            ConfirmExit(); // 询问退出Dialog
        }
    }

    /**
     * Yes leads to one of three paths. If the web view is not enabled, it just closes. With the
     * newer page, it reports pending or abort and finishes. Otherwise it asks the server to cancel
     * the order and acts on the reply: status 2, an unparsable reply or a request error all end in
     * cancelWebView, while any other status leaves the activity open.
     */
    public void ConfirmExit() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Back to Game");
        ad.setMessage("Do you want to stop recharge?\nYour payment may be uncompleted!");
        ad.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // Set before any path runs, so a closeAfterPay reached from here finishes
                        // without also reporting success or failure.
                        closeWhenHasCallback = true;
                        if (!mPaymentView.enableWebview()) {
                            closeLoading();
                            Log.i("ConfirmExit", "closeLoading");
                            return;
                        }
                        if (newPaymentWeb) {
                            cancelOrder();
                            mPaymentView.closeWebView();
                            closeWhenHasCallback = true;
                            finish();
                            return;
                        }
                        cancelPoseidonOrder(new HttpCallback() {
                            public void onSuccess(String response) {
                                JSONObject data = null;
                                try {
                                    data = new JSONObject(response);
                                    System.out.println(data.getInt("status"));
                                    if (2 == data.getInt("status")) {
                                        Log.i("cancelOrder", "yes");
                                        cancelWebView();
                                    }
                                } catch (JSONException e) {
                                    cancelWebView();
                                }
                            }

                            public void onError(int statusCode,
                                                String message, String detail) {
                                cancelWebView();
                            }
                        });

                    }
                });
        ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        ad.show();
    }

    public void cancelWebView() {
        mPaymentView.closeWebView();
        cancelTransaction();
    }

    /**
     * Marks the outcome as handled before closeLoading, so closeAfterPay does not also report
     * success, then posts abort for the current order.
     */
    public void cancelTransaction() {
        closeWhenHasCallback = true;
        closeLoading();
        callbackOnAbort(m_order_number);
        finish();
    }


    /**
     * Becomes true once the newer page loads a URL containing /init/. After that, cancelling
     * reports pending instead of abort.
     */
    private boolean isPendding = false;

    private void cancelOrder() {
        if (isPendding) {
            callbackOnPending(m_order_number);
        } else {
            callbackOnAbort(m_order_number);
        }
    }


    /**
     * Removes every whitespace character, because the \s* alternative already covers tabs and line
     * breaks; for example "ab c\n" becomes "abc". Null gives an empty string.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Reports only when the web view is enabled and no outcome was handled yet: success for the
     * current order, or failure with errorCode and errorMessage. It finishes the activity in every
     * case.
     */
    public void closeAfterPay() {
        if (mPaymentView.enableWebview()) {
            mPaymentView.closeView();
            if (!closeWhenHasCallback) {
                if (isPaySuccess) {
                    callbackOnSuccess(m_order_number);
                } else {
                    gotError(errorCode, errorMessage);
                }
            }
        }
        finish();
    }

    public void loadurl(String url) {
        if (newPaymentWeb) {
            loadurlPayment(url);
        } else {
            loadurlPosidon(url);
        }
    }

    /**
     * Handles the older page. A URL starting with paycallback is a command whose page part picks
     * the action. The checks run in the order cancel, confirm, order, decode, encode, so a path
     * containing two of these words runs only the first. Other URLs load normally, and a null page
     * part does nothing.
     */
    public void loadurlPosidon(String url) {
        mPaymentView.restartWaiting();
        if (url.startsWith("paycallback")) {
            String path = URLParserUtils.UrlPage(url);
            if (path != null) {
                Map<String, String> params = URLParserUtils.URLRequest(url);
                // 取消充值
                if (path.contains("cancel")) {
                    closeAfterPay();
                }
                // 确认充值
                else if (path.contains("confirm")) {
                    needConfirm = params.get("needconfirm");
                }
                // 执行下单命令
                else if (path.contains("order")) {
                    m_order_number = "";
                    m_sessionKey = "";

                    // cancelPoseidonOrder later needs both values and skips the server call if
                    // either is empty.
                    m_order_number = params.get("order_number");
                    m_sessionKey = params.get("session_key");

                    // 继续执行充值流程
                    mPaymentView
                            .loadUrl("javascript:window.HE_PAY_CONTROLLER.goNext()");
                }
                // 用平台key解密传入的字符串，结果交给页面回调（仅限支付服务器的页面）
                else if (path.contains("decode") && isTrustedCall(params.get("callback"))) {
                    String mystr = params.get("string");
                    String callBack = params.get("callback");
                    String mystr2 = "";
                    try {
                        mystr2 = URLDecoder.decode(mystr, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        gotError(GspErrorCode.ENCODING_ERROR, e.toString());
                    }


                    String res_str = SecretUtils.decryptb64(m_app_secretKey,
                            mystr2.getBytes());
                    res_str = replaceBlank(res_str);
                    String call_str = "javascript:" + callBack + "('"
                            + res_str + "')";
                    mPaymentView.loadUrl(call_str);
                } else if (path.contains("encode") && isTrustedCall(params.get("callback"))) {
                    String mystr = params.get("string");
                    String callBack = params.get("callback");
                    String mystr2 = "";
                    try {
                        mystr2 = URLDecoder.decode(mystr, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        gotError(GspErrorCode.ENCODING_ERROR, e.toString());
                    }
                    String res_str = SecretUtils.encryptb64(m_app_secretKey,
                            mystr2.getBytes());
                    // 去除加密字符串中的空字符
                    res_str = replaceBlank(res_str);
                    String call_str = "javascript:" + callBack + "('"
                            + res_str + "')";
                    mPaymentView.loadUrl(call_str);
                }
            }
        } else mPaymentView.loadUrl(url);
    }

    /** The app key serves only the payment server's own pages, answering a plain function name. */
    private boolean isTrustedCall(String callBack) {
        // The current page URL must start with serverHost. The callback must consist only of word
        // characters, $ and dots, so HE_PAY.onDecode passes and alert(1) does not.
        String page = mPaymentView.getPageUrl();
        return page != null && page.startsWith(serverHost)
                && callBack != null && callBack.matches("[\\w$.]+");
    }

    /**
     * Handles the newer page, where a paycallback URL carries a result. success reports orderId.
     * cancel reports pending or abort and then closes without a second report. Any other value
     * reports failure, using emsg when present. The flag is cleared first so that success and
     * failure are not suppressed by an earlier cancel.
     */
    public void loadurlPayment(String url) {
        mPaymentView.restartWaiting();
        Map<String, String> params = URLParserUtils.URLRequest(url);
        if (url.startsWith("paycallback")) {
            closeWhenHasCallback = false;
            if ("success".equals(params.get("result"))) {
                isPaySuccess = true;
                m_order_number = params.get("orderId");
                closeAfterPay();
            } else if ("cancel".equals(params.get("result"))) {
                cancelOrder();
                mPaymentView.closeWebView();
                closeWhenHasCallback = true;
                closeAfterPay();
            } else {
                isPaySuccess = false;
                errorMessage = params.get("emsg") == null ? errorMessage
                        : params.get("emsg");
                closeAfterPay();
            }
        } else {
            // Only this line sets the flag, and it sets it to true, so after any /init/ URL a
            // later cancel reports pending.
            if (url.contains("/init/")){
                isPendding = true;
            }
            Log.w("loadurlPayment", url);
            mPaymentView.loadUrl(url);
        }
    }

    /**
     * Sends a cancel for the current order and session. The random number is sent URL-encoded and
     * is also passed to PaymentRequest together with the app key. Without a session key or order
     * number it calls onError at once, which ConfirmExit treats as cancelled. An exception thrown
     * while building or sending is only printed.
     */
    private void cancelPoseidonOrder(HttpCallback callback) {
        if (!TextUtils.isEmpty(m_sessionKey) && !TextUtils.isEmpty(m_order_number)) {
            Map<String, String> params = new HashMap<String, String>();
            try {
                Random rd = new Random();
                String randomString = String.format("%d",
                        Math.abs(rd.nextInt()));
                params.put("random", URLEncoder.encode(randomString, "UTF-8"));
                params.put("user_id", URLEncoder.encode(userId, "UTF-8"));
                params.put("order_id",
                        URLEncoder.encode(m_order_number, "UTF-8"));
                params.put("session_key",
                        URLEncoder.encode(m_sessionKey, "UTF-8"));

                PaymentRequest.sendRequest(this,
                        serverHost + "ajax_pay/payment_cancel/" + appId, params,
                        m_app_secretKey, randomString, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            callback.onError(-1, "m_sessionKey or m_order_number empty", "");
        }
    }

    public void closeLoading() {
        closeAfterPay();
    }

    /**
     * Finishes the most recently created instance, if there is one.
     */
    public static void onCloseWebView() {
        if (mActivity != null)
            mActivity.finish();
    }

    /**
     * Picks the theme from the intent data before super.onCreate. Without a URL, as from
     * startSDKActivity, it gets a titled dialog showing a loading text. With a URL, as from
     * showWebViewActivity, it gets a full window that loads it. Page URL loads are routed through
     * loadurl, and JavaScript alerts become a native dialog whose OK confirms the alert. The start
     * callback is notified last, once the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 界面大小
        Intent i = getIntent();

        if (i.getData() == null) {
            this.setTitle("Paying");
            this.setTheme(android.R.style.Theme_Dialog);
        } else {
            setTheme(android.R.style.Theme_NoTitleBar);
        }
        Log.i("", "onCreate");
        closeWhenHasCallback = false;

        super.onCreate(savedInstanceState);
        m_sessionKey = "";
        m_order_number = "";

        mPaymentView = new PaymentView(this, new PaymentView.ViewNotifyer() {

            @Override
            public void onUrlLoading(String url) {
                loadurl(url);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {

                new AlertDialog.Builder(ctx)
                        .setTitle(message)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                }).show();
                return true;
            }
        });
        setContentView(mPaymentView);

        ctx = this;
        mActivity = this;

        if (i.getData() != null) {
            String context_url = i.getData().toString();
            Log.i("PaymentActivity", context_url);
            loadurl(context_url);
        } else {
            showLoading("paying");
        }
        Log.i("PaymentActivity", "create complete");
        if(paymentStartActivityCallback != null)
            paymentStartActivityCallback.onCreate(this);
    }

    /**
     * Back goes through closeMe, so the exit dialog or a direct close applies instead of the
     * default finish.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("onKeyDown", "" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeMe();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Notifies, then clears, the static start callback and channel so that a later instance does
     * not reuse them.
     */
    public void onDestroy() {
        if(paymentStartActivityCallback != null) {
            paymentStartActivityCallback.onDestroy();
            paymentStartActivityCallback = null;
        }
        if(nowChannel != null) {
            nowChannel.onDestroy();
            nowChannel = null;
        }
        mPaymentView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(nowChannel != null) {
            Log.i("onStart", nowChannel.toString());
            nowChannel.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(paymentStartActivityCallback != null)
            paymentStartActivityCallback.onStop();
        if(nowChannel != null)
            nowChannel.onStop();
    }

    /**
     * The channel is told before the superclass call, unlike in onStart and onStop.
     */
    @Override
    protected void onRestart() {
        if(nowChannel != null)
            nowChannel.onRestart();
        super.onRestart();
    }

    /**
     * The channel decides whether the result is passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w("PaymentActivity", "onActivityResult" + requestCode + " " + resultCode + " " + data);
        if (nowChannel.allowActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs by id come from the channel; without a channel there is none.
        return nowChannel != null ? nowChannel.onCreateDialog(id) : null;
    }

    public void showLoading(String message) {
        mPaymentView.showLoading(message);
    }

    public void showMessage(String message) {
        mPaymentView.showMessage(message);
    }

}
