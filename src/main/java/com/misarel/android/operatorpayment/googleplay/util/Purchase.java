/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the raw string for
 * toString.
 */
package com.misarel.android.operatorpayment.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and signature.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;
    private final String developerPayload;
    private final String json;

    /**
     * optString turns missing fields into empty strings, so only text that is not a JSON object
     * throws; IabHelper reports that as a bad response.
     */
    public Purchase(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        developerPayload = o.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * Package-private; consumeAsync reads it to consume the purchase.
     */
    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + json;
    }
}
