// Stand-in for China Mobile's SMS purchase SDK (a billing service, not rebuilt): the texts for the
// answer codes the stand-in gives.
package mm.sms.purchasesdk;

public class PurchaseCode {

    public static final int INIT_OK = 1000;
    public static final int ORDER_OK = 1001;
    public static final int NOT_ACTIVATED = 1110;
    public static final int ORDER_FAILED = 1201;
    public static final int AUTH_OK = 1214;

    public static String getDescription(int code) {
        switch (code) {
        case INIT_OK:
            return "init ok";
        case ORDER_OK:
            return "order ok";
        case NOT_ACTIVATED:
            return "not activated";
        case ORDER_FAILED:
            return "order failed";
        case AUTH_OK:
            return "order ok, already authorised";
        default:
            return "unknown code " + code;
        }
    }

    public static String getReason(int code) {
        return code == ORDER_FAILED ? "no SMS was sent: this device has no China Mobile billing" : getDescription(code);
    }
}
