// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): a comment on a feedback
// issue.
package com.atlassian.jconnect.droid.jira;

import java.util.Date;

public class Comment {
    private final String username;
    private final String text;
    private final Date date;
    private final boolean systemUser;

    public Comment(String username, String text, Date date, boolean systemUser) {
        this.username = username;
        this.text = text;
        this.date = date;
        this.systemUser = systemUser;
    }

    public String getUsername() {
        return username;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public boolean isSystemUser() {
        return systemUser;
    }
}
