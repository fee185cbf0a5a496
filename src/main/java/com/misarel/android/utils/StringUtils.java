/*
 * Null-safe string equality: two nulls are equal, and null with non-null is not.
 */
package com.misarel.android.utils;

public final class StringUtils {

    public static boolean equals(String str0, String str1) {
        return (str0 == null && str1 == null) ||
               (str0 != null && str0.equals(str1));
    }

}
