package com.misarel.gsp.android.payment.encoding;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a URL into its page and its query parameters.
 */
public class URLParserUtils {

    /** The URL without its query, e.g. "paycallback://order" for "paycallback://order?a=1". */
    public static String UrlPage(String url) {
        // A null URL gives null rather than throwing.
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    /** The query's parameters, values left encoded; a parameter without "=" maps to "". */
    public static Map<String, String> URLRequest(String url) {
        Map<String, String> params = new HashMap<String, String>();
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return params;
        }
        // Only the first '?' splits. Empty pairs, as in "a=1&&b", are skipped, and a repeated key
        // keeps its last value.
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(pair, "");
            } else {
                // Only the first '=' splits, so "k=a=b" maps k to "a=b".
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }
}
