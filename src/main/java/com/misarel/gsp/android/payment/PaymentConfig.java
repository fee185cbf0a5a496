/*
 * Gives fixed payment-center server base URLs: one Poseidon URL and a payment URL chosen by node
 * code.
 */
package com.misarel.gsp.android.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付中心配置
 */
@Deprecated
public class PaymentConfig {
    /**
     *  USA payment node
     */
    public static final String PAYMENT_NODE_US = "us";
    /**
     * CN payment node
     */
    public static final String PAYMENT_NODE_CN = "cn";

    /**
     * payment 版本兼容位 as app id prefix
     */
    public static final String PAYMENT_APP_COMPATIBILITY_PREFIX = "11001";

    private static String posidonServerUrl = "http://m.pay.paysvc.example/";

    /**
     * POSIDON server url
     * @return
     */
    public static String getPosidonServerUrl() {
        return posidonServerUrl;
    }

    /**
     * Builds the node map on every call and returns null for any code other than cn or us. The us
     * code gives the same host that PaymentAgent.getInstance uses by default.
     */
    public static String getPaymentServerUrl(String node) {
        Map<String, String> nodeMap = new HashMap<String, String>();
        nodeMap.put(PAYMENT_NODE_CN, "http://web.pay.cn.paysvc.example/");
        nodeMap.put(PAYMENT_NODE_US, "http://payment.paysvc.example/");
        return nodeMap.get(node);
    }
}
