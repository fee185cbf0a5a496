// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): a plain feedback screen: a text
// and Send, which creates a feedback issue through the feedback service.
package com.atlassian.jconnect.droid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.service.AbstractWrappingServiceCallback;
import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;

import java.util.Collections;

public class FeedbackActivity extends Activity {
    private RemoteFeedbackServiceBinder binder;
    EditText text;
    Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binder = new RemoteFeedbackServiceBinder(this);
        binder.init();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        text = new EditText(this);
        send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            String feedback = text.getText().toString();
            if (feedback.length() > 0) {
                binder.getService().createFeedback(feedback, Collections.<FeedbackAttachment>emptyList(),
                        new AbstractWrappingServiceCallback<FeedbackActivity, Issue>(this) {
                            protected void onSuccess(FeedbackActivity owner, Issue issue) {
                                owner.finish();
                            }

                            protected void onFailure(FeedbackActivity owner, Issue issue) {
                            }
                        });
            }
        });
        layout.addView(text);
        layout.addView(send);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        binder.destroy();
        super.onDestroy();
    }
}
