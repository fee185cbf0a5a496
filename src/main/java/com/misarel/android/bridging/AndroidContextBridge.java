/*
 * Gives callers UI toasts and event reporting, using the activity held by AndroidSystemProxy.
 * Toasts are posted to the UI thread with the application context. dcSend turns a comma-separated
 * key=value string into a map for DcSender.
 */
package com.misarel.android.bridging;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.misarel.android.utils.DcSender;

import java.util.HashMap;
import java.util.Map;

public class AndroidContextBridge {
    private AndroidSystemProxy proxy = AndroidSystemProxy.getInstance();

    public void postToast(final String message) {
        // AndroidSystemProxy.setActivity must have run first; otherwise getActivity returns null
        // and this line throws.
        Activity activity = this.proxy.getActivity();
        final Context context = activity.getApplicationContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public void postLongToast(final String message) {
        Activity activity = this.proxy.getActivity();
        final Context context = activity.getApplicationContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public void dcSend(final String acType, final String uid, final String params) {
        // 转换Lua的Table
        Map<String, String> paramMap = new HashMap<String, String>();
        // Example: "a=1,b=2,c,d=1=2,e=" yields {a=1, b=2}. A piece without exactly one '=' is
        // skipped, and "e=" is skipped as well because split drops the trailing empty string. If a
        // key repeats, its last value wins.
        String[] fields = params.split(",");
        for (String field : fields) {
            String[] content = field.split("=");
            if (content.length != 2) {
                continue;
            }
            paramMap.put(content[0], content[1]);
        }

        DcSender.send(acType, uid, paramMap);
    }
}
