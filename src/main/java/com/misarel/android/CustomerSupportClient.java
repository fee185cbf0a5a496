/*
 * Opens the customer support feedback screen on the activity held in MainActivityHolder.ACTIVITY,
 * posting the call to that activity's UI thread.
 */
package com.misarel.android;

import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.customersupport.GspCustomerSupportAgent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CustomerSupportClient {
    private final Cocos2dxActivity act;

    public CustomerSupportClient(String uid) {
        // The activity is read only once, here, so MainActivityHolder.ACTIVITY must already be set
        // when the client is constructed.
        act = MainActivityHolder.ACTIVITY;
    }
    public void showDialog() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GspCustomerSupportAgent.getInstance().showJiraFeedbackMainActivity(act);
            }
        });
    }
}
