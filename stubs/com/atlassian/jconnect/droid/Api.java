// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): reads the issue an
// intent carries.
package com.atlassian.jconnect.droid;

import android.content.Intent;

import com.atlassian.jconnect.droid.jira.Issue;

public class Api {
    public static final String ISSUE_EXTRA = "com.atlassian.jconnect.droid.issue";

    public static Issue getIssue(Intent intent) {
        return intent.getParcelableExtra(ISSUE_EXTRA);
    }
}
