// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): a file sent with
// feedback; a temporary one is deleted once sent.
package com.atlassian.jconnect.droid.service;

public class FeedbackAttachment {
    private final String path;
    private final boolean temporary;

    private FeedbackAttachment(String path, boolean temporary) {
        this.path = path;
        this.temporary = temporary;
    }

    /** The name is the one the server would file the attachment under; nothing keeps it here. */
    public static FeedbackAttachment temporary(String name, String path) {
        return new FeedbackAttachment(path, true);
    }

    public String getPath() {
        return path;
    }

    public boolean isTemporary() {
        return temporary;
    }
}
