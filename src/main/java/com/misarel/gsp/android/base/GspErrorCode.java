package com.misarel.gsp.android.base;

/**
 * Result codes that the GSP modules report to their callers.
 */
public enum GspErrorCode {
    /**
     * getValue returns these numbers, not the ordinal, so reordering the constants keeps them.
     */
    SUCCESS(0), UNKNOWN(1), MODULE_ERROR(2), INVALID_ARGUMENT(3), ENCODING_ERROR(4);

    private final int value;

    GspErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
