package com.misarel.gsp.android.base.net;

import android.app.Activity;

import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A request to the payment server signed with the app secret: "sign" is the MD5 of the random
 * string, the parameters as key=value pairs sorted by key and joined with "&", and the secret.
 */
public class PaymentRequest {

    public static void sendRequest(Activity act, String url, Map<String, String> params, String secret,
            String random, HttpCallback callback) {
        StringBuilder signed = new StringBuilder(random);
        String separator = "";
        // TreeMap sorts by key so both sides build the same string. For example, random "r",
        // params {b=2, a=1} and secret "s" sign "ra=1&b=2s". A null key throws here.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            signed.append(separator).append(e.getKey()).append('=').append(e.getValue());
            separator = "&";
        }
        // The body carries the params unsorted plus sign; the random string and the secret are not
        // added to it.
        Map<String, String> body = new HashMap<String, String>(params);
        body.put("sign", SecretUtils.getMD5Str(signed.append(secret).toString()));
        HttpUtil.asyncPost(act, callback, url, body);
    }
}
