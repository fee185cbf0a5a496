/*
 * Opens the customer feedback screens of the jconnect library for the current game user. init and
 * setGameUserId pass the context and user id to the shared HEJiraParams object. Each show method
 * first reads that id back and returns without doing anything when it is null or empty, so
 * setGameUserId must have run with a non-empty id before any screen can appear. A single eagerly
 * created instance is shared through getInstance.
 */
package com.misarel.gsp.android.customersupport;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.atlassian.jconnect.droid.HEJiraParams;
import com.atlassian.jconnect.droid.activity.FeedbackActivity;
import com.atlassian.jconnect.droid.activity.FeedbackInboxActivity;
import com.atlassian.jconnect.droid.activity.FeedbackMainActivity;
import com.atlassian.jconnect.droid.dialog.ContactUsDialog;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.exception.GspException;

import java.util.Map;

public class GspCustomerSupportAgent implements GspModule {
    private static GspCustomerSupportAgent instance = new GspCustomerSupportAgent();

    private GspCustomerSupportAgent() {
    }

    /**
     * 获取GspCustomerSupportAgent实例。
     *
     * @return GspCustomerSupportAgent
     */
    public static GspCustomerSupportAgent getInstance() {
        return instance;
    }

    /**
     * Only this method logs the rejected id before returning; the three activity launchers return
     * silently.
     */
    public void showJiraDialog(Context context) {
        String userId = HEJiraParams.getInstance().getUid();
        if (userId == null || userId.equals("")) {
            Log.i("GspCustomerSupportAgent", "userId=" + userId);
            return;
        }
        ContactUsDialog.showDialog(context);
    }

    public void showJiraFeedbackActivity(Context context) {
        String userId = HEJiraParams.getInstance().getUid();
        if (userId == null || userId.equals("")) {
            return;
        }
        Intent i = new Intent(context, FeedbackActivity.class);
        context.startActivity(i);
    }

    public void showJiraFeedbackInboxActivity(Context context) {
        String userId = HEJiraParams.getInstance().getUid();
        if (userId == null || userId.equals("")) {
            return;
        }
        Intent i = new Intent(context, FeedbackInboxActivity.class);
        context.startActivity(i);
    }

    public void showJiraFeedbackMainActivity(Context context) {
        String userId = HEJiraParams.getInstance().getUid();
        if (userId == null || userId.equals("")) {
            return;
        }
        Intent i = new Intent(context, FeedbackMainActivity.class);
        context.startActivity(i);
    }

    @Override
    public void init(Context context) throws GspException {
        HEJiraParams.getInstance().init(context);
    }

    @Override
    public void setGameUserId(String gameUserId) throws GspException {
        // Setting a non-empty id here is what lets the show methods proceed past their user id
        // check.
        HEJiraParams.getInstance().setUid(gameUserId);
    }

    @Override
    public Map moduleInfo() throws GspException {
        return null;
    }
}
