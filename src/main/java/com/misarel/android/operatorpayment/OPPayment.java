/*
 * Defines what each payment backend must do: start a purchase from string parameters with a
 * callback, expose payment info and a channel id, and receive destroy and activity-result events.
 */
package com.misarel.android.operatorpayment;

import android.app.Activity;
import android.content.Intent;

import com.misarel.android.utils.InvokeCallback;

import java.util.Map;

public interface OPPayment {
    public void buy(Map<String, String> params, InvokeCallback callback);
	
	public Map<String, String> getPaymentInfo();
	
	public String getChannelId();
	
	public void onDestroy();
	
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
