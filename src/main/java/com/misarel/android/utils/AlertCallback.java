/*
 * Button events from BubbleAlertDialog, each delivered on the GL thread.
 */
package com.misarel.android.utils;

public interface AlertCallback {
    void positiveButtonClicked();
    void negativeButtonClicked();
}
