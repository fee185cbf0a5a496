/*
 * Chooses one payment backend at startup and routes purchase requests and lifecycle events to it.
 * init picks the backend from the platform prefix, and for zh_CN from the detected mobile
 * operator. It stores the backend in a static field that every other method reads, so init must
 * run before buy, onActivityResult or onDestroy have anything to forward to. buy runs the
 * backend's purchase on the UI thread; when no backend exists it shows a toast and reports an
 * error on the GL thread instead.
 */
package com.misarel.android.operatorpayment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.misarel.android.operatorpayment.egame.EGamePayment;
import com.misarel.android.operatorpayment.googleplay.GoogleplayPayment;
import com.misarel.android.operatorpayment.iap.IAPPayment;
import com.misarel.android.operatorpayment.uni.UniPayment;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;

import java.util.Map;

public class OPPaymentClient {
	private static final String TAG = OPPaymentClient.class.getName();
	/**
	 * Shared by all instances and static methods. It stays null until init finds a supported
	 * platform and operator, and init leaves it unchanged when the platform or operator is
	 * unsupported.
	 */
	private static OPPayment payment;

	public static void init(Context context, String platform)
    {
        Log.d(TAG, "oppaymentClient init! platform : " + platform);
        // This is a prefix match, so any platform string starting with th_TH selects Google Play.
        if(platform.startsWith("th_TH")) {
            payment = new GoogleplayPayment(context);
        }
        else if(platform.startsWith("zh_CN")) {

            MetaInfo.NetOperatorType operatorType = MetaInfo.getNetOperatorType();
            Log.d(TAG, "oppaymentClient init! operator type = " + operatorType);
            if (operatorType == MetaInfo.NetOperatorType.CHINA_MOBILE) {
                payment = new IAPPayment(context);
            } else if (operatorType == MetaInfo.NetOperatorType.CHINA_UNICOM) {
                payment = new UniPayment(context, MetaInfo.getUuid());
            } else if (operatorType == MetaInfo.NetOperatorType.CHINA_TELCOM) {
                payment = new EGamePayment(context);
            } else {
                // No backend is created here, so later buy calls take the error path.
                Log.d(TAG, "payment init error.not support operator:" + operatorType.name());
            }
        }
        else {
            Log.d(TAG, "wrong platform ," + platform);
        }

	}
	
	public static void onDestroy()
	{
        if(payment != null)
		    payment.onDestroy();
	}
	
	public void buy(final Map<String, String> params, final InvokeCallback callback) {
		if (payment == null) {
			// The toast must be shown on the UI thread while the callback goes to the GL thread,
			// where callers receive results; the two posts are independent, so their relative
			// order is not fixed.
			MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    String toastTips = "";
                    // The message tells the user whether the cause is a missing SIM card or an
                    // unsupported operator.
                    if(MetaInfo.getNetOperatorType() == MetaInfo.NetOperatorType.NO_SIM) {
                        toastTips = "没有找到SIM卡，无法支付~";
                    }
                    else {
                        toastTips = "暂不支持当前运营商~";
                    }

					Toast.makeText(MainActivityHolder.ACTIVITY, toastTips, Toast.LENGTH_LONG).show();
				}
			});
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// Error code 0 together with the operator name marks the case where no backend
					// exists.
					callback.onError(0, "not support netOperator:"+MetaInfo.getNetOperatorType().name());
				}
			});
		} else {
			// Backends start their own purchase flows from here, so their buy methods run on the
			// UI thread.
			MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					payment.buy(params, callback);
				}
			});
			
		}
	}

	
	/**
	 * Forwards the result so a backend that launched another activity, such as the Google Play
	 * purchase flow, can complete its purchase.
	 */
	public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
	{
		if (payment != null) {
			payment.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
}
