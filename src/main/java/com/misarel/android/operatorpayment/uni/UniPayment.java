/*
 * Runs China Unicom purchases through the Utils payment SDK and returns each result to an
 * InvokeCallback on the GL thread. buy() first checks for airplane mode and a Unicom SIM. It then
 * stores the callback and a new order id and starts pay() on the UI thread. PayResult later maps
 * the SDK's flag to success, cancel or error through the stored callback.
 */
package com.misarel.android.operatorpayment.uni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.android.utils.DeviceStateChecker;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;
import com.unicom.dcLoader.Utils;

import java.util.HashMap;
import java.util.Map;

public class UniPayment implements OPPayment,Utils.UnipayPayResultListener {

	private static final String TAG = "UniPayment";

	/**
	 * The constructor casts its context to Activity, so a non-Activity context throws
	 * ClassCastException.
	 */
	private static Activity mActivity;

	private final Map<String, String> extraInfo;
	/**
	 * Only the latest buy()'s callback is kept, so PayResult reports to whichever caller started
	 * the most recent order.
	 */
	private InvokeCallback mCallback;

    private String channelId;

	public UniPayment(Context context,String pkgName) {
		mActivity = (Activity) context;
		Utils.getInstances().initSDK(mActivity, 1);

		extraInfo = new HashMap<String, String>();
		extraInfo.put("consumer", "UniPayment");
		extraInfo.put("consumer_currency", "RMB");

        // getChannelId returns this empty string, not null.
        channelId = "";
	}
	
    /**
     * An unusable device ends in onCancel rather than onError and leaves mCallback and extraInfo
     * unchanged.
     */
    @Override
    public void buy(Map<String, String> param, final InvokeCallback callback) {
        // check airplane mode and SIM card
        if (DeviceStateChecker.getInstance().isAirPlaneModeOn() || !DeviceStateChecker.getInstance().isSimCardAlready(MetaInfo.NetOperatorType.CHINA_UNICOM)) {
            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            });
            return;
        }
        mCallback = callback;
        final String orderId = OrderIdGenerator.genOrderId();
        // Stored before pay() starts, so the map handed to onSuccess carries this order's id.
        extraInfo.put("orderId", orderId);
        final String payCode = param.get("uniPayCodeA");
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.getInstances().pay(mActivity, payCode, UniPayment.this);
            }
        });
    }
	
    @Override
    public void PayResult(final String paycode, final int flag, final String desc) {
        Log.d(TAG,"----PayResult:payCode=" + paycode + ":" + flag + ":" + desc);
        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Flags 9 and 15 count as success, and 6 and 3 as cancel. Any other flag is passed
                // to onError with the SDK's flag and desc.
                if (flag == 9 || flag == 15) {
                    mCallback.onSuccess(extraInfo);
                } else if(flag == 6){
                    Log.d(TAG,"----PayResult:payCode= OTHERPAY");
                    mCallback.onCancel();
                } else if(flag == 3){
                    mCallback.onCancel();
                } else{
                    mCallback.onError(flag, desc);
                }
            }
        });
    }

    @Override
    public Map<String, String> getPaymentInfo() {
        // Returns the field itself, so callers see each new orderId.
        return extraInfo;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }
    
    @Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
	}
     
    @Override
    public void onDestroy() {
    }
}
