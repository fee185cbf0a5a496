// Stand-in for China Mobile's SMS purchase SDK (a billing service, not rebuilt). Init answers
// INIT_OK and every order answers ORDER_FAILED (unpaid); only a test's own setAnswers call changes
// that. Answers arrive later on the main thread, as the SDK's arrive after its SMS exchange.
package mm.sms.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SMSPurchase {

    private static final SMSPurchase instance = new SMSPurchase();
    private int initAnswer = PurchaseCode.INIT_OK;
    private int billingAnswer = PurchaseCode.ORDER_FAILED;

    public static SMSPurchase getInstance() {
        return instance;
    }

    /** For tests only: the codes later inits and orders answer. */
    public void setAnswers(int initCode, int billingCode) {
        initAnswer = initCode;
        billingAnswer = billingCode;
    }

    public void setAppInfo(String appId, String appKey, int mode) {
    }

    public void smsInit(Context context, final OnSMSPurchaseListener listener) {
        final int code = initAnswer;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinish(code));
    }

    public void smsOrder(Context context, final String payCode, final OnSMSPurchaseListener listener, String extraData) {
        final int code = billingAnswer;
        final HashMap<String, String> info = new HashMap<>();
        info.put("Paycode", payCode);
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingFinish(code, info));
    }
}
