/*
 * Reports payment statistics by firing an asynchronous GET at a tracking image path on the
 * configured server; both success and error responses are ignored.
 */
package com.misarel.gsp.android.payment.dc;

import android.app.Activity;

import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;

import java.util.Date;

/**
 * 管理计费相关的统计
 */
public class PaymentTrack {

    private String serverHost;

    private String appId;


    private Activity act;
    
    /**
     * 构造DC用于统计
     * @param act
     * @param serverHost 服务器地址
     * @param appId 应用ID
     */
    public PaymentTrack(Activity act,String serverHost, String appId) {
        this.act = act;
        this.serverHost = serverHost;
        this.appId = appId;
    }


    /**
     * 提交统计数据
     * @param queryString 数据
     */
    public void dc(String queryString) {
        // The URL is serverHost followed directly by dc/t.png, so serverHost needs a trailing
        // slash. The s parameter carries the current time in milliseconds, and queryString is
        // appended unchanged: appId 7 with queryString a=1 gives dc/t.png?s=<ms>&app=7&a=1.
        HttpUtil.asyncGet(act, new HttpCallback() {
        	
            @Override
            public void onSuccess(String body) {

            }

            @Override
            public void onError(int status, String statusText, String body) {

            }
        }, serverHost +
                "dc/t.png?s=" + (new Date().getTime()) + "&app=" + appId + "&" + queryString);
    }
}
