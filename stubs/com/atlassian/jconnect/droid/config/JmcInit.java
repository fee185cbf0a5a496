// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): prepares a feedback screen
// before its layout: the window gets the progress indicator the screens show while sending.
package com.atlassian.jconnect.droid.config;

import android.app.Activity;
import android.view.Window;

public class JmcInit {

    public static void start(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }
}
