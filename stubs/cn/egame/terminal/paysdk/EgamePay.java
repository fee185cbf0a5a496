// Stand-in for China Telecom's payment SDK (a billing service, not rebuilt). Every payment fails
// with code -1 (unpaid); only a test's own setAnswer call makes it succeed or cancel. The answer
// arrives later on the main thread.
package cn.egame.terminal.paysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class EgamePay {

    public enum Answer { SUCCESS, FAILED, CANCEL }

    private static Answer answer = Answer.FAILED;

    /** For tests only: how later payments end. */
    public static void setAnswer(Answer next) {
        answer = next;
    }

    public static void pay(Context context, final String payCode, final EgamePayListener listener) {
        final Answer outcome = answer;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (outcome == Answer.SUCCESS) {
                listener.paySuccess(payCode);
            } else if (outcome == Answer.CANCEL) {
                listener.payCancel(payCode);
            } else {
                listener.payFailed(payCode, -1);
            }
        });
    }
}
