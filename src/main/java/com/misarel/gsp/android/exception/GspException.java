package com.misarel.gsp.android.exception;

/**
 * Raised by the GSP modules when an argument, a setting or a module's state stops an operation.
 */
public class GspException extends Exception {

    public GspException(String message) {
        super(message);
    }

    public GspException(String message, Throwable cause) {
        super(message, cause);
    }
}
