// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): a file sent with feedback; a
// temporary one is deleted once sent.
package com.atlassian.jconnect.droid.service;

public class FeedbackAttachment {
    private final String name;
    private final String path;
    private final boolean temporary;

    private FeedbackAttachment(String name, String path, boolean temporary) {
        this.name = name;
        this.path = path;
        this.temporary = temporary;
    }

    public static FeedbackAttachment temporary(String name, String path) {
        return new FeedbackAttachment(name, path, true);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isTemporary() {
        return temporary;
    }
}
