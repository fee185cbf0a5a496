// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): the contact dialog, leading to
// the feedback screen or the inbox.
package com.atlassian.jconnect.droid.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.atlassian.jconnect.droid.activity.FeedbackActivity;
import com.atlassian.jconnect.droid.activity.FeedbackInboxActivity;

public class ContactUsDialog {

    public static void showDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Contact us")
                .setPositiveButton("Send feedback", (d, w) -> context.startActivity(new Intent(context, FeedbackActivity.class)))
                .setNegativeButton("Inbox", (d, w) -> context.startActivity(new Intent(context, FeedbackInboxActivity.class)))
                .show();
    }
}
