// Stand-in for China Mobile's SMS purchase SDK (a billing service, not rebuilt): the listener that
// hears the SDK's init and billing answers.
package mm.sms.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener {

    void onInitFinish(int code);

    void onBillingFinish(int code, HashMap orderInfo);
}
