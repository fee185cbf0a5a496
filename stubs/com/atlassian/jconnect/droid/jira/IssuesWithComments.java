// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): the user's feedback issues;
// the dummy instance stands for "nothing stored yet".
package com.atlassian.jconnect.droid.jira;

import java.util.Collections;
import java.util.List;

public class IssuesWithComments {
    public static final IssuesWithComments DUMMY = new IssuesWithComments(Collections.<Issue>emptyList());

    private final List<Issue> issues;

    public IssuesWithComments(List<Issue> issues) {
        this.issues = issues;
    }

    public List<Issue> issues() {
        return issues;
    }

    public boolean hasIssues() {
        return !issues.isEmpty();
    }

    public static boolean isDummyIssues(IssuesWithComments issues) {
        return issues == DUMMY;
    }
}
