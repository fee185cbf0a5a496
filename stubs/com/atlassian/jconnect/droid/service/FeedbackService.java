// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): the feedback service. The JIRA
// server is a host, not rebuilt: this plain stand-in keeps the issues and comments on the device,
// so what is sent shows in the inbox and a reply is appended. Answers arrive on the main thread.
package com.atlassian.jconnect.droid.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.atlassian.jconnect.droid.jira.Comment;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.jira.IssuesWithComments;
import com.atlassian.jconnect.droid.persistence.IssuePersister;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FeedbackService {
    private static final String USER = "jiraconnectuser";
    private final IssuePersister persister;
    private final Handler main = new Handler(Looper.getMainLooper());

    FeedbackService(Context context) {
        persister = new IssuePersister(context);
    }

    private List<Issue> stored() {
        return new ArrayList<>(persister.getIssues().issues());
    }

    /**
     * Attachments are never uploaded here, unlike with the real library, which sends them to the
     * JIRA server; only temporary files are deleted, as once they are sent.
     */
    private static void send(Iterable<FeedbackAttachment> attachments) {
        for (FeedbackAttachment attachment : attachments) {
            if (attachment.isTemporary()) {
                new File(attachment.getPath()).delete();
            }
        }
    }

    public void retrieveFeedbackItems(final AbstractWrappingServiceCallback<?, IssuesWithComments> callback) {
        final IssuesWithComments issues = new IssuesWithComments(stored());
        main.post(() -> callback.success(issues));
    }

    public void createFeedback(String title, Iterable<FeedbackAttachment> attachments,
            final AbstractWrappingServiceCallback<?, Issue> callback) {
        List<Issue> issues = stored();
        // The key is made up here from the stored count, so the first issue is FB-1; with the real
        // library the JIRA server assigns the key.
        final Issue issue = new Issue("FB-" + (issues.size() + 1), title, new Date(), new ArrayList<Comment>());
        issues.add(0, issue);
        persister.setIssues(new IssuesWithComments(issues));
        send(attachments);
        main.post(() -> callback.success(issue));
    }

    public void reply(Issue issue, String text, Iterable<FeedbackAttachment> attachments,
            final AbstractWrappingServiceCallback<?, Comment> callback) {
        final Comment comment = new Comment(USER, text, new Date(), false);
        List<Issue> issues = stored();
        for (int i = 0; i < issues.size(); i++) {
            Issue old = issues.get(i);
            if (old.getKey().equals(issue.getKey())) {
                List<Comment> comments = new ArrayList<>(old.getComments());
                comments.add(comment);
                issues.set(i, new Issue(old.getKey(), old.getTitle(), comment.getDate(), comments));
            }
        }
        persister.setIssues(new IssuesWithComments(issues));
        send(attachments);
        main.post(() -> callback.success(comment));
    }
}
