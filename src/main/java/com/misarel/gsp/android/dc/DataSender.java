/*
 * Uploads every buffered batch to the collection server. run empties the shared DataQueue one
 * entry at a time and sends each entry as a form-encoded HTTP POST carrying the unique key, the
 * game user id and the entry wrapped in square brackets. respFromPost turns any non-2xx status
 * into an IOException. Each run happens on its own thread, started by GspDcAgent.sendToServer.
 */
package com.misarel.gsp.android.dc;

import android.util.Log;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataSender implements Runnable {
    private Logger logger = Logger.getLogger(DataSender.class.getName());
    protected DataQueue m_queue = null;

    DataSender(DataQueue q) {
        m_queue = q;
    }

    public void run() {
        logger.d("Threads ====>" + Thread.activeCount());
        String gameUserId = GspEnvironment.getInstance().getGspMetaHive().getGameUserId();
        if (gameUserId == null) {
            // Falls back to the fixed id 12345 when no game user id has been set.
            gameUserId = "12345";
        }
        while (m_queue.hasNext()) {
            logger.d("DataSender->length:" + m_queue.length());
            // shift removes the entry before the request is made, so an entry whose POST fails is
            // logged and not put back.
            String str = m_queue.shift();
            if (str != null) {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("_uniq_key", Config.getUniqueKey());
                    params.put("_user_id", gameUserId);
                    // Entries are comma-joined JSON objects, so {"a":"1"},{"b":"2"} is sent as
                    // [{"a":"1"},{"b":"2"}].
                    params.put("_batch_value", "[" + str + "]");
                    logger.d(">>>>>>> DataSender->params:" + params.toString());
                    Log.d("DataSender",
                            "url=" + Config.getURL() + ",params=" + params.toString());
                    respFromPost(Config.getURL(), params);
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
        }
    }

    private static void respFromPost(String url, Map<String, String> postParams)
            throws IOException {
        DefaultHttpClient httpclient = HttpUtils.getHttpClient();

        HttpPost postMethod = new HttpPost(url);
        List<BasicNameValuePair> nameValuePairs;
        nameValuePairs = new ArrayList<BasicNameValuePair>(postParams.size());
        for (Map.Entry<String, String> entry : postParams.entrySet())
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry
                    .getValue()));

        postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        HttpResponse resp = httpclient.execute(postMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();

        // Any status outside 200–299, such as 404 or 500, is reported as a failure; 204 passes.
        if (!(code >= 200 && code < 300)) {
            throw new IOException("Response status is " + code
                    + ", not correct");
        }
        Log.d("DataSender", "respFromPost code:" + code);
    }
}
