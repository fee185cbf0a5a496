/*
 * Tests how OPPaymentClient chooses a carrier payment backend and how buy reports each backend's
 * outcome through the callback. setUp grants phone-state permission and marks the SIM ready. It
 * also nulls OPPaymentClient's static "payment" field and DeviceStateChecker's "instance" by
 * reflection, so no test inherits a backend or checker. tearDown puts the static stub SDK answers
 * back to their failing defaults. The init helper sets the subscriber id, runs MetaInfo.init and
 * OPPaymentClient.init, idles the main looper, and only then reads the chosen backend back out of
 * the static field.
 */
package com.misarel.android.operatorpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.misarel.android.operatorpayment.egame.EGamePayment;
import com.misarel.android.operatorpayment.googleplay.GoogleplayPayment;
import com.misarel.android.operatorpayment.iap.IAPPayment;
import com.misarel.android.operatorpayment.uni.UniPayment;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;
import com.misarel.testutil.Calls;
import com.misarel.testutil.GlThread;
import com.misarel.testutil.MainLooper;

import cn.egame.terminal.paysdk.EgamePay;
import com.unicom.dcLoader.Utils;
import mm.sms.purchasesdk.PurchaseCode;
import mm.sms.purchasesdk.SMSPurchase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OPPaymentClientTest {

    private Cocos2dxActivity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(activity);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // Cleared so a backend chosen in an earlier test cannot satisfy the assertions of this
        // one.
        backend().set(null, null);
        // The checker singleton is nulled for the same reason: its state must not carry from one
        // test into the next.
        Field checker = com.misarel.android.utils.DeviceStateChecker.class.getDeclaredField("instance");
        checker.setAccessible(true);
        checker.set(null, null);
    }

    @After
    public void tearDown() {
        // The SMSPurchase, Utils and EgamePay answers are static, so tests that change them must
        // have them restored for later tests.
        SMSPurchase.getInstance().setAnswers(PurchaseCode.INIT_OK, PurchaseCode.ORDER_FAILED);
        Utils.getInstances().setAnswer(2, "payment failed");
        EgamePay.setAnswer(EgamePay.Answer.FAILED);
    }

    /**
     * Reflection handle to the static backend field; get(null) and set(null, …) work because the
     * field is static.
     */
    private static Field backend() throws Exception {
        Field field = OPPaymentClient.class.getDeclaredField("payment");
        field.setAccessible(true);
        return field;
    }

    private OPPayment init(String imsi, String platform) throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
        MetaInfo.init(app);
        OPPaymentClient.init(activity, platform);
        // Idling runs whatever init posted to the main looper, so the field is read only after
        // that work has finished.
        shadowOf(Looper.getMainLooper()).idle();
        return (OPPayment) backend().get(null);
    }

    @Test
    public void initPicksTheBackendByPlatformAndCarrier() throws Exception {
        // With the same zh_CN platform, the three subscriber id prefixes yield IAP, Uni and EGame,
        // and a "zh_CN_x" platform still yields Uni. Under th_TH the id no longer matters and
        // Google Play is chosen.
        assertTrue(init("460001234567890", "zh_CN") instanceof IAPPayment);
        assertTrue(init("460011234567890", "zh_CN_x") instanceof UniPayment);
        assertTrue(init("460031234567890", "zh_CN") instanceof EGamePayment);
        assertTrue(init("460001234567890", "th_TH") instanceof GoogleplayPayment);
        // Reset first, so the nulls below come from init itself and not from a backend left in the
        // field.
        backend().set(null, null);
        assertNull(init("310261234567890", "zh_CN"));
        assertNull(init("460001234567890", "en_US"));
    }

    @Test
    public void withoutABackendBuyToastsAndFails() throws Exception {
        init("310261234567890", "zh_CN");
        Calls calls = new Calls();
        new OPPaymentClient().buy(Map.of(), calls);
        // With no backend, buy fails at once with code 0 naming the operator as UNKNOWN, and shows
        // a toast.
        assertEquals("gl error 0 not support netOperator:UNKNOWN", calls.await(1));
        assertEquals("暂不支持当前运营商~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chinaMobileDefersOrdersUntilInitAndCountsOnlyPaidCodes() throws Exception {
        // The init answer NOT_ACTIVATED makes the first buy fail with 1110 and a toast.
        SMSPurchase.getInstance().setAnswers(PurchaseCode.NOT_ACTIVATED, PurchaseCode.ORDER_FAILED);
        init("460001234567890", "zh_CN");
        OPPaymentClient client = new OPPaymentClient();
        Map<String, String> params = Map.of(PaymentParamConstants.MM_PAY_CODE, "30000001", PaymentParamConstants.EXTRA_DATA, "x");

        Calls notActivated = new Calls();
        client.buy(params, notActivated);
        assertTrue(notActivated.await(1).endsWith("error 1110 Purchase init failed"));
        assertEquals("需要激活一次之后才可以正常购买哦~", ShadowToast.getTextOfLatestToast());

        SMSPurchase.getInstance().setAnswers(PurchaseCode.INIT_OK, PurchaseCode.ORDER_FAILED);
        Calls unpaid = new Calls();
        client.buy(params, unpaid);
        Calls busy = new Calls();
        // The second buy comes while the first order is still open; it gets only a toast, and busy
        // never receives a callback, so one order runs at a time.
        client.buy(params, busy);
        assertEquals("正在处理中，请稍等", ShadowToast.getTextOfLatestToast());
        assertEquals("gl error 1201 order failed", unpaid.await(1));
        assertTrue(busy.calls.isEmpty());

        // Both ORDER_OK and AUTH_OK count as paid; the success map names the consumer
        // "chinaMobile" and carries an order id of at least 12 characters.
        for (int paid : new int[] {PurchaseCode.ORDER_OK, PurchaseCode.AUTH_OK}) {
            SMSPurchase.getInstance().setAnswers(PurchaseCode.INIT_OK, paid);
            Calls calls = new Calls();
            client.buy(params, calls);
            assertEquals("gl success", calls.await(1));
            assertEquals("chinaMobile", ((Map<?, ?>) calls.lastSuccess).get("consumer"));
            assertTrue(calls.orderId().length() >= 12);
        }

        // an order placed while the backend's own first init is still on its way is paid once
        OPPaymentClient.init(activity, "zh_CN");
        Calls once = new Calls();
        client.buy(params, once);
        assertEquals("gl success", once.await(1));
        // Draining the main looper and then the GL thread flushes any late callback, so the count
        // of 1 proves no second payment was reported.
        shadowOf(Looper.getMainLooper()).idle();
        GlThread.drain(activity);
        assertEquals(1, once.calls.size());
    }

    @Test
    public void unicomMapsFlagsAndChecksDeviceStateFirst() throws Exception {
        init("460011234567890", "zh_CN");
        OPPaymentClient client = new OPPaymentClient();
        Map<String, String> params = Map.of(PaymentParamConstants.UNI_PAY_CODE_A, "001");
        // Each pair maps an SDK flag to the expected callback: 2 reports an error with the SDK
        // message, 9 and 15 report success, and 3 and 6 report cancel.
        String[][] cases = {{"2", "gl error 2 payment failed"}, {"9", "gl success"}, {"15", "gl success"}, {"3", "gl cancel"}, {"6", "gl cancel"}};
        for (String[] c : cases) {
            Utils.getInstances().setAnswer(Integer.parseInt(c[0]), "payment failed");
            Calls calls = new Calls();
            client.buy(params, calls);
            assertEquals(c[1], calls.await(1));
        }

        Utils.getInstances().setAnswer(9, "paid");
        // The subscriber id now has a different carrier prefix from the one the backend was chosen
        // for; buy answers cancel and shows a SIM dialog.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
        // the game activity was made anew since the first check; the dialog shows on the new one
        Cocos2dxActivity recreated = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(recreated);
        Calls otherSim = new Calls();
        client.buy(params, otherSim);
        assertEquals("gl cancel", otherSim.await(1));
        AlertDialog simDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请检查您的SIM是否可用", shadowOf(simDialog).getMessage().toString());
        Context owner = simDialog.getContext();
        // Dialog contexts may be wrapped, so unwrap ContextWrapper layers until the owning
        // Activity is reached.
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(recreated, owner);

        // Turning airplane mode on makes buy answer cancel again, this time with the airplane-mode
        // dialog as the latest one.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        Calls airplane = new Calls();
        client.buy(params, airplane);
        assertEquals("gl cancel", airplane.await(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前正处于飞行模式，无法支付，是否关闭飞行模式？", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void telecomReportsTheSdkOutcome() throws Exception {
        init("460031234567890", "zh_CN");
        OPPaymentClient client = new OPPaymentClient();
        Map<String, String> params = Map.of(PaymentParamConstants.EGAME_PAY_CODE, "5");
        Calls unpaid = new Calls();
        client.buy(params, unpaid);
        // The default FAILED answer surfaces as code -1 with message ",error"; SUCCESS reports
        // consumer "Egame", and CANCEL reports cancel.
        assertEquals("gl error -1 ,error", unpaid.await(1));
        EgamePay.setAnswer(EgamePay.Answer.SUCCESS);
        Calls paid = new Calls();
        client.buy(params, paid);
        assertEquals("gl success", paid.await(1));
        assertEquals("Egame", ((Map<?, ?>) paid.lastSuccess).get("consumer"));
        EgamePay.setAnswer(EgamePay.Answer.CANCEL);
        Calls cancelled = new Calls();
        client.buy(params, cancelled);
        assertEquals("gl cancel", cancelled.await(1));
    }
}
