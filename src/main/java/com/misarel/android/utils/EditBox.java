/*
 * Shows a single-line text field over the current activity and delivers the edited text to an
 * InvokeCallback. createAndShow does all its view work on the UI thread. It fills the field with
 * the old text, adds it straight to the window manager and forces the soft keyboard up. The key
 * listener then posts the text to the GL thread on Enter. On Enter or Back it also hides the
 * keyboard and removes the view.
 */
package com.misarel.android.utils;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sina.weibo.sdk.utils.LogUtil;

public class EditBox {

    private static final String TAG = "EditBox";


    /**
     * maxLength caps the text through a LengthFilter. oldString must not be null, because its
     * length puts the cursor at the end. Back closes the box without calling the callback, and
     * this code never calls onError or onCancel.
     */
    public void createAndShow(final int maxLength,
                                   final String oldString,
                                   final InvokeCallback callback) {
        final Activity activity = MainActivityHolder.ACTIVITY;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText editText = new EditText(activity);
                editText.setSingleLine(true);
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            	editText.setFocusable(true);
            	editText.setFocusableInTouchMode(true);
            	editText.requestFocus();
            	editText.setText(oldString);
            	editText.setSelection(oldString.length());
            	
                final LinearLayout linearLayout = new LinearLayout(activity);

            	linearLayout.setOrientation(LinearLayout.VERTICAL);
            	linearLayout.addView(editText);
            	linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            	
            	// An alpha of zero makes the layout fully transparent, so only the field itself
            	// shows.
            	linearLayout.setBackgroundColor(0x00000000);
            	
                final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);        
                
                editText.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = true;
                        try {
                            final String str = editText.getText().toString();

                            // Firing on ACTION_UP only means one callback per press.
                            if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP)
                            {
                                MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(str);
                                    }
                                });
                            }

                            // Only the key-up of Enter or Back counts as handled. Every other
                            // event returns false, so the field still processes ordinary typing.
                            if ((event.getAction() == KeyEvent.ACTION_UP)
                                    && ((KeyEvent.KEYCODE_ENTER == keyCode) || (KeyEvent.KEYCODE_BACK == keyCode))) {      
                            	imm.hideSoftInputFromWindow(linearLayout.getWindowToken(), 0);
                            	activity.getWindowManager().removeView(linearLayout);

                                LogUtil.d(TAG, "EditBox string = " + str);
                            } else {
                                handled = false;
                            }
                        } catch (Exception e) {
                            // If removing the view fails, the error is printed and the event is
                            // left unhandled, though the Enter callback may already have been
                            // posted.
                            handled = false;
                            e.printStackTrace();
                        }
                        return handled;
                    }
                });
                
        		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        		activity.getWindowManager().addView(linearLayout, params);   
        		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the key
        		// listener does on Enter or Back.
        		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);        
            }
        });
    }
}
