package com.misarel.android.operatorpayment;

/**
 * Keys of the params map passed to OPPayment.buy and of the info map handed back on success;
 * values are read by exact string match.
 */
public interface PaymentParamConstants {
		//商品名称
		String PROPS_NAME = "props";
		//商品数量
		String QUANTITY = "quantity";
		//付费面值
		String MONEY = "money";
		//扩展参数
		String EXTRA_DATA = "extraData";
		//MM 计费点
		String MM_PAY_CODE = "mmPayCode";
		//UNI 计费点
		String UNI_PAY_CODE = "uniPayCode";
		//UNI JavadoPay计费点
		String UNI_PAY_CODE_A = "uniPayCodeA";
        //UNI 自办计费点
        String CUSTOM_CODE = "uniCustomCode";

		//电信 计费点
		String EGAME_PAY_CODE = "egamePayCode";

		//电信 渠道包 计费点
		String EGAME_PAY_CODE_OUT_CHANNEL = "egamePayCodeOutChannel";

		//消费类型
		String CONSUMER = "consumer";
		
		//消费币种
		String CONSUMER_CURRENCY = "consumer_currency";

		//google计费名称
		String GOOGLE_SKU = "googleSKU";
}
