package com.misarel.gsp.android.payment;

/**
 * A product that a channel sells, as its sku list reports it.
 */
public class Sku {
}
