/*
 * Collects query parameters in a map and writes them after a base URL, encoding each value as
 * UTF-8.
 */
package com.misarel.android.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class URLBuilder {
    private String baseUrl;
    /**
     * This is a HashMap, so a repeated key keeps its last value and the order of parameters in the
     * URL is not defined.
     */
    private Map<String, String> params;


    public URLBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
        this.params = new HashMap<String, String>();
    }

    public URLBuilder put(Map<String,String> params) {
        this.params.putAll(params);
        return this;
    }

    public URLBuilder put(String key, String value) {
        this.params.put(key,value);
        return this;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        for (Map.Entry<String, String> entry : params.entrySet())   
        {  
            if(builder.length() > 0) {
                builder.append('&');
            }
            
            // Keys are written without encoding. A null value still writes key=, so {k: null}
            // renders as k= with nothing after it.
            builder.append(entry.getKey()).append('=');
            String val = entry.getValue();
            if(val == null) {
            	Log.d("URLBuilder", "Key " + entry.getKey() + " in URLBuilder is null");
            } else {
            	try {
            		builder.append(URLEncoder.encode(val, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					//will never happen
				}
            }            
        }
        
        // With no parameters, the base URL is returned unchanged with no ?. For {a: "x y"}, the
        // result is base?a=x+y.
        return builder.length() > 0 ? baseUrl + "?" + builder.toString() : baseUrl;
    }
}
