/*
 * Singleton key/value channel with per-key change listeners. set can store the value in the
 * dictionary. It then notifies the key's listeners when the value differs from the previously
 * stored one. A non-persistent set leaves the dictionary untouched and compares against null, so
 * it acts as a one-off broadcast.
 */
package com.misarel.android.bridging;

import com.misarel.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidLuaPipe {
    private static final AndroidLuaPipe instance = new AndroidLuaPipe();
    private Map<String, String> dict;
    private Map<String, List<AndroidLuaPipeListener>> listeners;

    public static AndroidLuaPipe getInstance() {
        return instance;
    }

    private AndroidLuaPipe() {
        this.dict = new HashMap<String, String>();
        this.listeners = new HashMap<String, List<AndroidLuaPipeListener>>();
    }

    public String get(String key) {
        return this.dict.get(key);
    }

    public void set(String key, String value, boolean persistent) {
        String oldValue = null;
        // Only persistent writes read and change the dictionary. A persistent null removes the
        // key, so a later get returns null.
        if (persistent) {
            oldValue = this.dict.get(key);
            if (value != null) {
                this.dict.put(key, value);
            } else {
                this.dict.remove(key);
            }
        }
        if (!StringUtils.equals(oldValue, value)) {
            List<AndroidLuaPipeListener> keyListeners = this.listeners.get(key);
            if (keyListeners != null) {
                // Listeners run synchronously, in registration order, on the caller's thread. If a
                // listener adds or removes listeners for this key inside update, this loop throws
                // ConcurrentModificationException.
                for (AndroidLuaPipeListener listener : keyListeners) {
                    listener.update(key, value, persistent, oldValue);
                }
            }
        }
    }

    public void addKeyListener(AndroidLuaPipeListener listener, String key) {
        List<AndroidLuaPipeListener> keyListeners = this.listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new ArrayList<AndroidLuaPipeListener>();
            keyListeners.add(listener);
            this.listeners.put(key, keyListeners);
        } else if (!keyListeners.contains(listener)) {
            keyListeners.add(listener);
        }
    }

    public void removeKeyListener(AndroidLuaPipeListener listener, String key) {
        List<AndroidLuaPipeListener> keyListeners = this.listeners.get(key);
        if (keyListeners != null) {
            keyListeners.remove(listener);
        }
    }
}
