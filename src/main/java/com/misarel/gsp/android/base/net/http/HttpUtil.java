/*
 * Builds Apache HTTP requests: asyncGet from a URL, asyncPost from a URL and a form map. send runs
 * each on a new thread with the client from HttpUtils.getHttpClient. answer posts the outcome to
 * the activity's UI thread, choosing the callback by status. A failure before or during the
 * request reaches answer with status 0.
 */
package com.misarel.gsp.android.base.net.http;

import android.app.Activity;

import com.misarel.gsp.android.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Asynchronous requests whose answers reach the callback on the activity's UI thread: 200 gives
 * the body, any other status an error with it.
 */
public class HttpUtil {

    public static void asyncGet(Activity act, HttpCallback callback, String url) {
        send(act, callback, new HttpGet(url));
    }

    public static void asyncPost(Activity act, HttpCallback callback, String url, Map<String, String> params) {
        HttpPost post = new HttpPost(url);
        // Each map entry becomes one form field, encoded as UTF-8 below.
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        try {
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (Exception e) {
            // Status 0 means the request was never sent; the callback still runs on the UI thread.
            answer(act, callback, 0, e.toString(), "");
            return;
        }
        send(act, callback, post);
    }

    private static void send(final Activity act, final HttpCallback callback, final HttpUriRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each request gets its own thread; nothing limits how many run at once.
                    HttpResponse response = HttpUtils.getHttpClient().execute(request);
                    int status = response.getStatusLine().getStatusCode();
                    // The body is read as UTF-8 for any status, so an error page reaches onError
                    // as its detail.
                    String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Every response goes through answer, e.g. 404 calls onError(404, "status code
                    // is 404", body).
                    answer(act, callback, status, "status code is " + status, body);
                } catch (Exception e) {
                    // A network or read failure gives status 0 and an empty detail.
                    answer(act, callback, 0, e.toString(), "");
                }
            }
        }).start();
    }

    private static void answer(Activity act, final HttpCallback callback, final int status, final String message,
            final String body) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only exactly 200 is a success; 201 or 204 go to onError.
                if (status == 200) {
                    callback.onSuccess(body);
                } else {
                    callback.onError(status, message, body);
                }
            }
        });
    }
}
