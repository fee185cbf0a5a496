/*
 * Implements the China Telecom backend on top of the EgamePay SDK. The constructor reads an
 * integer channel code from the app's meta-data; a nonzero code switches buy to the out-of-channel
 * pay code and becomes the channel id. buy checks airplane mode and the SIM card, then stamps a
 * fresh order id into the shared info map. It starts EgamePay on the UI thread and relays each SDK
 * outcome to the caller's callback on the GL thread. The same info map is returned by
 * getPaymentInfo and passed to onSuccess.
 */
package com.misarel.android.operatorpayment.egame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.android.operatorpayment.PaymentParamConstants;
import com.misarel.android.utils.DeviceStateChecker;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;

import java.util.HashMap;
import java.util.Map;

/**
 *    EGamePayment 电信爱游戏支付代码
 */
public class EGamePayment implements OPPayment{

	public final static int INIT_FINISH = 10000;
	public final static int BILL_FINISH = 10001;
	
	//渠道包 meta-data 键
    private static final String channelIdTag = "EGAME_CHANNEL";

	private static final String TAG = "EGamePayment";
	private static Context mContext;
	private boolean isOutChannel = false;

	/**
	 * Holds the consumer, the currency and the latest orderId. Each buy overwrites orderId, so the
	 * map reflects only the most recent purchase.
	 */
	private final Map<String, String> extraInfo;
	private String channelId;
	private static final String CHANNEL_FILE = "egameChannel.txt";

	/*
	 * 从 meta-data 读取渠道号，非0即为渠道包
	 */
	public EGamePayment(Context context) {
		super();
		mContext = context;

		extraInfo = new HashMap<String, String>();
		extraInfo.put(PaymentParamConstants.CONSUMER, "Egame");
		extraInfo.put(PaymentParamConstants.CONSUMER_CURRENCY, "RMB");

        int channelMetaCode = 0;

        try {
            // The cast requires the context to be an Activity. A failing cast or lookup is caught
            // and printed, which leaves the code at 0, so the app is treated as a normal
            // non-channel package.
            Activity mainActivity = ((Activity) mContext);
            ApplicationInfo ai = mainActivity.getPackageManager().getApplicationInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData != null && ai.metaData.containsKey(channelIdTag)) {
                channelMetaCode = ai.metaData.getInt(channelIdTag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing key or a code of 0 leaves channelId null and keeps the default pay code key.
        if(channelMetaCode != 0) {
            isOutChannel = true;
            channelId = String.valueOf(channelMetaCode);
        }
        Log.d(TAG, "init EGamePayment over ,channelId = " + channelId);
	}

	private String loadChannelId(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				return ai.metaData.getString(channelIdTag);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}

	@Override
	public void buy(final Map<String, String> params, final InvokeCallback callback) {
		// Both early exits report cancel rather than error, and neither of them generates an order
		// id.
		if (DeviceStateChecker.getInstance().isAirPlaneModeOn()) {
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					callback.onCancel();
				}
			});
			return;
		}
		if (!DeviceStateChecker.getInstance()
				.isSimCardAlready(MetaInfo.NetOperatorType.CHINA_TELCOM)) {
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					callback.onCancel();
				}
			});
			return;
		}
		String payCode;
		// The params key is chosen by the channel decision made in the constructor.
		if (isOutChannel) {
			payCode = params.get(PaymentParamConstants.EGAME_PAY_CODE_OUT_CHANNEL);
		} else {
			payCode = params.get(PaymentParamConstants.EGAME_PAY_CODE);
		}
		String orderId = OrderIdGenerator.genOrderId();
		extraInfo.put("orderId", orderId);
		
		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Each listener outcome is reposted to the GL thread, so callers receive SDK
				// results on the same thread as the early cancels.
				EgamePay.pay(mContext, payCode, new EgamePayListener() {
					@Override
					public void paySuccess(String payCode) {
						Log.d(TAG, "----EGamePayment:payCode=" + payCode
								+ " Success ");
						MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								// Success hands over the shared info map, which includes the
								// orderId set for this purchase.
								callback.onSuccess(extraInfo);
							}
						});
					}

					@Override
					public void payFailed(String payCode, int errorInt) {
						Log.d(TAG, "----EGamePayment:payCode=" + payCode
								+ " Failed, errorId = " + errorInt);
						// 支付失败，将errorInt交给回调处理
						MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								// The SDK's error code is passed through unchanged, with a fixed
								// message.
								callback.onError(errorInt, ",error");
							}
						});
					}

					@Override
					public void payCancel(String payCode) {
						Log.d(TAG, "----EGamePayment:payCode=" + payCode
								+ " Cancel");
						MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								callback.onCancel();
							}
						});
					}
				});
			}
		});
	}
	
	@Override
	public Map<String, String> getPaymentInfo() {
		return extraInfo;
	}
	
	@Override
	public String getChannelId() {
		return channelId;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		
	}
	
}
