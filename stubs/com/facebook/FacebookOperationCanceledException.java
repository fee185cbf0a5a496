// Stand-in for the Facebook SDK 3 (a sign-in and share service, not rebuilt; there is no Facebook
// app and no sign-in on this device): a cancelled operation.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
