// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): binds the feedback service;
// here the service runs in the app itself.
package com.atlassian.jconnect.droid.service;

import android.content.Context;

public class RemoteFeedbackServiceBinder {
    private final Context context;
    private FeedbackService service;

    public RemoteFeedbackServiceBinder(Context context) {
        this.context = context;
    }

    public void init() {
        service = new FeedbackService(context.getApplicationContext());
    }

    public FeedbackService getService() {
        return service;
    }

    public void destroy() {
        service = null;
    }
}
