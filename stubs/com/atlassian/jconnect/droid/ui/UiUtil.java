// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): view lookups.
package com.atlassian.jconnect.droid.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class UiUtil {

    public static <T extends View> T findView(Activity activity, int id, Class<T> type) {
        return type.cast(activity.findViewById(id));
    }

    public static TextView findTextView(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }
}
