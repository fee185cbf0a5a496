// Stand-in for the Facebook SDK 3 (a sign-in and share service, not rebuilt; there is no Facebook
// app and no sign-in on this device): the web feed dialog; without a
// sign-in it completes with an error at once.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener listener;

    private WebDialog(OnCompleteListener listener) {
        this.listener = listener;
    }

    public static class FeedDialogBuilder {
        private OnCompleteListener listener;

        /**
         * Arguments go unused; the SDK builds the feed dialog from them.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(listener);
        }
    }

    public void show() {
        if (listener != null) {
            listener.onComplete(null, new FacebookException("Facebook sign-in is not available on this device"));
        }
    }
}
