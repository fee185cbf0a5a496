/*
 * Callback that AndroidLuaPipe invokes with the key, the new value, the persistence flag and the
 * previously stored value.
 */
package com.misarel.android.bridging;

public interface AndroidLuaPipeListener {
    void update(String key, String value, boolean persistent, String oldValue);
}
