// Stand-in for China Unicom's payment SDK (a billing service, not rebuilt). Every payment answers
// flag 2, failed (unpaid); only a test's own setAnswer call changes that. The answer arrives later
// on the main thread.
package com.unicom.dcLoader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Utils {

    public interface UnipayPayResultListener {
        void PayResult(String payCode, int flag, String desc);
    }

    private static final Utils instance = new Utils();
    private int flag = 2;
    private String desc = "payment failed: this device has no China Unicom billing";

    public static Utils getInstances() {
        return instance;
    }

    /** For tests only: the flag and text later payments answer. */
    public void setAnswer(int flag, String desc) {
        this.flag = flag;
        this.desc = desc;
    }

    public void initSDK(Activity activity, int mode) {
    }

    public void pay(Activity activity, final String payCode, final UnipayPayResultListener listener) {
        final int answerFlag = flag;
        final String answerDesc = desc;
        new Handler(Looper.getMainLooper()).post(() -> listener.PayResult(payCode, answerFlag, answerDesc));
    }
}
