// Stand-in for the Facebook SDK 3 (a sign-in and share service, not rebuilt; there is no Facebook
// app and no sign-in on this device): app event logging, which has nowhere
// to go here.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }
}
