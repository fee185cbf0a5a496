package com.misarel.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.payment.PaymentActivity;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.dc.PaymentTrack;
import com.misarel.testutil.LocalServer;
import com.misarel.testutil.MainLooper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebPaymentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Cocos2dxActivity game;
    private LocalServer server;
    /**
     * Callbacks may add from another thread while the test thread polls the list, so a concurrent
     * list is used.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    private final PaymentCallback callback = new PaymentCallback() {
        // The thread prefix lets one string assert both the outcome and that it was delivered on
        // the GL thread.
        private String thread() {
            return com.misarel.testutil.GlThread.onGlThread() ? "gl " : "other ";
        }

        @Override
        public void onSuccess(String orderId) {
            results.add(thread() + "success " + orderId);
        }

        @Override
        public void onAbort(String orderId) {
            results.add(thread() + "abort " + orderId);
        }

        @Override
        public void onFailed(int code, String msg) {
            results.add(thread() + "failed " + code + " " + msg);
        }

        @Override
        public void onPending(String orderId) {
            results.add(thread() + "pending " + orderId);
        }
    };

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(game);
        server = new LocalServer();
        // Both host entries point at the local server, so every payment and tracking request is
        // captured by it.
        GspLocalSetting.getInstance().setStringValueByKey(app, GspLocalSetting.KEY.game_config_info_json_fromat,
                "{\"payment\":{\"host\":\"" + server.url("/pay/") + "\",\"poseidonHost\":\"" + server.url("/poseidon/") + "\"}}");
        GspEnvironment.setReadRemoteJsonConfigInfo(false);
        List<String> done = new ArrayList<>();
        GspEnvironment.getInstance().init(app, "app1", "secret1", GspEnvironment.ServerNode.QA, new CallbackModuleInit() {
            @Override
            public void onMoudleComplete(GspEnvironment.GspModuleId module, GspErrorCode errorCode, String message) {
            }

            @Override
            public void onAllMoudleComplete(GspErrorCode errorCode, String message) {
                done.add("all");
            }
        });
        // Init finishes asynchronously, so the main looper is idled until onAllMoudleComplete has
        // fired.
        MainLooper.idleUntil(() -> !done.isEmpty());
        GspEnvironment.getInstance().setGameUserId("u1");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private PaymentActivity openPayPage(Payment payment) throws Exception {
        payment.recharge(100, callback);
        // recharge starts the page from the game activity; the intent must target tw_m.jsp with
        // amount=100, and PaymentActivity is then built from that same intent.
        Intent page = shadowOf(game).getNextStartedActivity();
        assertTrue(page.getDataString().startsWith(server.url("/poseidon/view/tw_m.jsp?")));
        assertTrue(page.getDataString().contains("amount=100"));
        return Robolectric.buildActivity(PaymentActivity.class, page).setup().get();
    }

    private static WebView webView(PaymentActivity pay) {
        // Searches the first child of the content root for the WebView and throws AssertionError
        // when none is there.
        ViewGroup content = pay.findViewById(android.R.id.content);
        ViewGroup paymentView = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < paymentView.getChildCount(); i++) {
            if (paymentView.getChildAt(i) instanceof WebView) {
                return (WebView) paymentView.getChildAt(i);
            }
        }
        throw new AssertionError("no web view");
    }

    private static String navigate(WebView web, String url) {
        // Calls the client's URL hook directly; the last loaded URL then shows what the page was
        // told (a javascript: call) or where it went.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Waits until at least count results have arrived, then returns the count-th one (1-based).
     */
    private String await(int count) throws Exception {
        MainLooper.idleUntil(() -> results.size() >= count);
        return results.get(count - 1);
    }

    @Test
    public void payPageOrdersEncodesAndReportsSuccess() throws Exception {
        PaymentActivity pay = openPayPage(new PaymentFactory("app1", "secret1", "u1").createGooglePayment("pk"));
        WebView web = webView(pay);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("appPublicKey=pk"));

        // The order URL records order O1 with its session key, and the page is told to move on via
        // goNext.
        assertEquals("javascript:window.HE_PAY_CONTROLLER.goNext()", navigate(web, "paycallback://order?order_number=O1&session_key=K1"));
        // Encoding answers with SecretUtils.encryptb64 under the app secret, and decoding the
        // URL-encoded result gives back "hello".
        String encoded = SecretUtils.encryptb64("secret1", "hello".getBytes());
        assertEquals("javascript:enc('" + encoded + "')", navigate(web, "paycallback://encode?string=hello&callback=enc"));
        assertEquals("javascript:dec('hello')",
                navigate(web, "paycallback://decode?string=" + URLEncoder.encode(encoded, "UTF-8") + "&callback=dec"));
        // the app key answers only pages of the payment server
        assertEquals("http://elsewhere.test/page", navigate(web, "http://elsewhere.test/page"));
        // Once the page has left the payment host, encode loads no javascript answer, so the last
        // URL is unchanged.
        assertEquals("http://elsewhere.test/page", navigate(web, "paycallback://encode?string=hello&callback=enc"));

        // A confirm with needconfirm=NO followed by cancel finishes the page and reports success
        // for O1 on the GL thread.
        navigate(web, "paycallback://confirm?needconfirm=NO");
        navigate(web, "paycallback://cancel");
        assertEquals("gl success O1", await(1));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void backAsksThenCancelsTheOrderOnTheServer() throws Exception {
        PaymentActivity pay = openPayPage(new PaymentFactory("app1", "secret1", "u1").createGashPayment());
        navigate(webView(pay), "paycallback://order?order_number=O2&session_key=K2");
        // Canned reply the server gives to the cancel request sent below.
        server.body = "{\"status\":2}";
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        pay.dispatchKeyEvent(back);
        pay.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        // The back key alone does not finish the page; it shows a dialog, and only its positive
        // button aborts O2 and sends the cancel.
        assertFalse(pay.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("gl abort O2", await(1));
        LocalServer.Request cancel = server.take();
        assertEquals("/poseidon/ajax_pay/payment_cancel/app1", cancel.uri);
        assertTrue(cancel.body.contains("order_id=O2"));
        // The cancel body carries the order id and a sign of 32 lowercase hex characters.
        assertTrue(cancel.body.matches(".*sign=[0-9a-f]{32}.*"));
    }

    @Test
    public void missingUserOrChannelFails() throws Exception {
        PaymentFactory factory = new PaymentFactory("app1", "secret1", "u1");
        // The WEBVIEW channel is saved and removed so the factory returns null without it, then
        // restored in finally so later tests still have it; MI was never registered.
        Channel webview = ChannelHive.findChannel(ChannelHive.ChannelId.WEBVIEW);
        assertNull(ChannelHive.findChannel(ChannelHive.ChannelId.MI));
        ChannelHive.getNewChannels().remove(ChannelHive.ChannelId.WEBVIEW);
        try {
            assertNull(factory.createGashPayment());
        } finally {
            ChannelHive.registerChannel(ChannelHive.ChannelId.WEBVIEW, webview);
        }
        // With no user id, recharge fails with INVALID_ARGUMENT and sends a t.png tracking GET
        // with user=null.
        GspMetaHive.getInstance().setGameUserId(null);
        factory.createGashPayment().recharge(callback);
        assertEquals("gl failed " + GspErrorCode.INVALID_ARGUMENT.getValue() + " userId is empty", await(1));
        LocalServer.Request track = server.take();
        assertTrue(track.uri.startsWith("/poseidon/dc/t.png?s="));
        assertTrue(track.uri.contains("&app=app1&user=null&result=failed&ecode=INVALID_ARGUMENT"));
    }

    private String storedOrders() {
        return GspLocalSetting.getInstance().getStringValueByKey(app, GspLocalSetting.KEY.pay_failed_orders, "[]");
    }

    /** Stores the orders, runs one repair round, and returns what is stored once it has ended. */
    private String repairOnce(String orders, boolean kept) throws Exception {
        GspLocalSetting.getInstance().setStringValueByKey(app, GspLocalSetting.KEY.pay_failed_orders, orders);
        PaymentAgent.startRepair();
        // Every round first posts a confirm for order A to this path built from app1 and u1.
        LocalServer.Request confirm = server.take();
        assertEquals("/pay/userpayment/53/1/pay/app1/u1", confirm.uri);
        assertTrue(confirm.body.contains("order_id=A"));
        if (kept) {
            // A kept order is waited on until the stored list shows its retry field again; a
            // dropped one gives nothing to wait for, so the looper is idled 30 times with 10 ms
            // sleeps.
            MainLooper.idleUntil(() -> storedOrders().contains("retry"));
        } else {
            for (int i = 0; i < 30; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        return storedOrders();
    }

    private static String order(int retry) {
        // The stored value is a JSON array of JSON strings, each holding a retry count and data
        // with order_id A.
        return "[\"{\\\"retry\\\":" + retry + ",\\\"data\\\":{\\\"order_id\\\":\\\"A\\\"}}\"]";
    }

    @Test
    public void storedFailedOrdersAreConfirmedOrRetriedTenTimes() throws Exception {
        // The static activity field is given a built PaymentActivity before any repair round runs.
        PaymentActivity.mActivity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        server.body = "{\"result\":\"failed\"}";
        // While the server answers failed, retry 0 is kept as 1 and retry 10 is kept as 11, but an
        // order stored with 11 is removed; once the server answers success, the order is removed
        // whatever its count.
        assertTrue(repairOnce(order(0), true).contains("\\\"retry\\\":1"));
        assertTrue(repairOnce(order(10), true).contains("\\\"retry\\\":11"));
        assertEquals("[]", repairOnce(order(11), false));
        server.body = "{\"result\":\"success\"}";
        assertEquals("[]", repairOnce(order(3), false));
    }

    @Test
    public void trackerSendsOneGetPerReport() throws Exception {
        // A single report is sent as one GET to t.png with an s= number, the app id and then the
        // report text.
        new PaymentTrack(game, server.url("/h/"), "app9").dc("user=u&result=ok");
        LocalServer.Request track = server.take();
        assertEquals("GET", track.method);
        assertTrue(track.uri.matches("/h/dc/t\\.png\\?s=\\d+&app=app9&user=u&result=ok"));
        // server.idle confirms that no second request arrives within its window.
        assertTrue(server.idle(300));
    }
}
