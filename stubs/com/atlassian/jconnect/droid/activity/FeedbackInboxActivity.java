// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): a plain inbox: the titles of the
// feedback issues the feedback service holds.
package com.atlassian.jconnect.droid.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.jira.IssuesWithComments;
import com.atlassian.jconnect.droid.service.AbstractWrappingServiceCallback;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;

public class FeedbackInboxActivity extends ListActivity {
    private RemoteFeedbackServiceBinder binder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayAdapter<String> titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(titles);
        binder = new RemoteFeedbackServiceBinder(this);
        binder.init();
        binder.getService().retrieveFeedbackItems(new AbstractWrappingServiceCallback<FeedbackInboxActivity, IssuesWithComments>(this) {
            protected void onSuccess(FeedbackInboxActivity owner, IssuesWithComments issues) {
                for (Issue issue : issues.issues()) {
                    titles.add(issue.getTitle());
                }
            }

            protected void onFailure(FeedbackInboxActivity owner, IssuesWithComments issues) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        binder.destroy();
        super.onDestroy();
    }
}
