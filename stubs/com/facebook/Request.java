// Stand-in for the Facebook SDK 3 (a sign-in and share service, not rebuilt; there is no Facebook
// app and no sign-in on this device): a Graph API request. With no
// connection to Facebook here, every request answers an error.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback callback;

    private Request(Callback callback) {
        this.callback = callback;
    }

    /**
     * Ignores session and image, which the SDK uploads.
     */
    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(
                new Response(new FacebookRequestError(-1, "Facebook cannot be reached from this device"))));
    }
}
