/*
 * Builds an order id from the MAC address plus the time in hundredths of a second padded to twelve
 * digits, e.g. 1700000000000 ms gives 170000000000.
 */
package com.misarel.android.operatorpayment;

import com.misarel.poseidon.MetaInfo;

public class OrderIdGenerator {
	public static String genOrderId() {
		String curTime = String.format("%012d", System.currentTimeMillis()/10);
		String macAddress = MetaInfo.getMacAddress();
		if (macAddress == null) {
			macAddress = "000000000000";
		}
		return macAddress+curTime;
	}
}
