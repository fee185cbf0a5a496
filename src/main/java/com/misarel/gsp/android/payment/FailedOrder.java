/*
 * Holds one failed order as a string map of its fields plus a retry count, and converts it to and
 * from JSON text of the form {"retry":n,"data":{...}}. toString writes that form and
 * generatorFailedOrder reads it back, so text saved by one can be restored by the other.
 * newFailedOrderFromQuery starts a fresh record from query parameters.
 */
package com.misarel.gsp.android.payment;

import android.util.Log;

import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.exception.GspArgumentException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FailedOrder {
    private Map<String, String> data;
    private int retry = 0;

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void incRetry() {
        this.retry++;
    }

    /**
     * Puts retry into the outer map as a number, so it stays numeric in the JSON. A null data map
     * still writes an empty data object. For example, retry 2 with {order_id=A1} gives
     * {"retry":2,"data":{"order_id":"A1"}}, with keys in no fixed order.
     */
    public String toString() {

        Map<String, Object> d = new HashMap<String, Object>();

        d.put("retry", retry);
        JSONObject jd = new JSONObject();
        if (data != null) {
            for (String key : data.keySet()) {
                try {
                    jd.put(key, data.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        d.put("data", jd);

        return new JSONObject(d).toString();
    }

    /**
     * Any parse failure is caught and rethrown as GspArgumentException carrying the raw text. This
     * covers a missing retry or data key, and data that is not an object.
     */
    public static FailedOrder generatorFailedOrder(String json)
            throws GspException {
        Log.i("generatorFailedOrder", json);
        try {
            JSONObject jo = new JSONObject(json);
            FailedOrder order = new FailedOrder();
            order.setRetry(jo.getInt("retry"));
            order.setData(parseDataObj(jo.get("data")));
            Log.i("generatorFailedOrder complete", json);

            return order;
        } catch (Exception e) {
            e.printStackTrace();
            throw new GspArgumentException("can't parse failedorder json: "
                    + json);
        }

    }

    /**
     * Copies each key of the data object with its value read as a string. A null argument gives an
     * empty map rather than null.
     */
    private static Map<String, String> parseDataObj(Object data)
            throws JSONException {
        Map<String, String> ret = new HashMap<String, String>();
        if (data == null)
            return ret;

        JSONObject j = (JSONObject) data;
        Iterator i = j.keys();
        while (i.hasNext()) {
            String key = i.next().toString();
            ret.put(key, j.getString(key));
        }

        return ret;

    }

    /**
     * Keeps the given map by reference without copying it, and retry keeps its default of zero.
     */
    public static FailedOrder newFailedOrderFromQuery(Map<String, String> params) {
        FailedOrder order = new FailedOrder();
        order.setData(params);
        return order;
    }
}
