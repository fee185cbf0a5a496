// Stand-in for the Facebook SDK 3 (a sign-in and share service, not rebuilt; there is no Facebook
// app and no sign-in on this device): its error type.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
