package com.misarel.android.operatorpayment.googleplay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        // A later purchase of the same sku replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }
}
