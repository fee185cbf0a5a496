// Stand-in for the Weibo SDK (a share service, not rebuilt): the parameters of an API request, in
// the order they were added.
package com.sina.weibo.sdk.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void add(String key, String value) {
        values.put(key, value);
    }

    public void add(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    public Map<String, String> entries() {
        return values;
    }
}
