// Stand-in for the Facebook SDK 3 (a sign-in and share service, not rebuilt; there is no Facebook
// app and no sign-in on this device): a sign-in session. The lifecycle helper
// makes one active that is never opened: opening it fails.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, String... permissions) {
        }
    }

    public static class OpenRequest {
        public OpenRequest(Activity activity) {
        }

        /**
         * The callback is dropped; the SDK calls it as the session's state changes.
         */
        public OpenRequest setCallback(StatusCallback callback) {
            return this;
        }
    }

    private static Session activeSession;

    Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        throw new FacebookException("Facebook sign-in is not available on this device");
    }

    public boolean isOpened() {
        return false;
    }

    public boolean isClosed() {
        return false;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        throw new FacebookException("Facebook sign-in is not available on this device");
    }

    public void openForRead(OpenRequest request) {
        throw new FacebookException("Facebook sign-in is not available on this device");
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
