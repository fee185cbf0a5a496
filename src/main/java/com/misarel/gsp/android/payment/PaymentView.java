/*
 * A layout that holds a lazily created WebView for payment pages, a text message bar and a spinner
 * dialog. The WebView does not follow navigation itself: each intercepted URL and each JavaScript
 * alert goes to the ViewNotifyer, which decides what to load next through loadUrl. The spinner is
 * shown and hidden through a Handler created with the view, so timer threads and web callbacks can
 * request it. It hides when a page reaches full progress or ten seconds after restartWaiting. The
 * owner calls closeWebView, closeView or destroy to release the page, dialog and timer.
 */
package com.misarel.gsp.android.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PaymentView extends RelativeLayout {
    private WebView mWebView;
    private TextView messageBar;
    private ImageView closeButton;
    private ProgressBar loadingIcon;
    private Context ctx;

    private ProgressDialog pd;
    /**
     * May be null; the web callbacks then fall back to default alert handling and ignore
     * intercepted URLs.
     */
    private ViewNotifyer notifyer;
    /**
     * A cancelled Timer cannot schedule again, so restartWaiting replaces it instead of reusing
     * it.
     */
    private Timer m_waitingtimer;
    /**
     * Last non-script URL given to loadUrl; null until the first such call.
     */
    private String pageUrl;

    public PaymentView(Context context, ViewNotifyer notifyer) {
        super(context);
        ctx = context;
        this.notifyer = notifyer;
        pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_waitingtimer = new Timer();
        loadingIcon = new ProgressBar(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.leftMargin = 10;
        layoutParams.topMargin = 5;
        layoutParams.rightMargin = 5;
        loadingIcon.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        messageLayoutParams.gravity = Gravity.BOTTOM;
        messageLayoutParams.topMargin = 30;
        messageLayoutParams.leftMargin = 5;
        messageBar = new TextView(context);
        messageBar.setLayoutParams(messageLayoutParams);
        addView(messageBar);

        closeButton = new ImageView(context);
        LinearLayout.LayoutParams mainLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        mainLayout.gravity = Gravity.BOTTOM;
        mainLayout.leftMargin = 50;
        // Bottom gravity and a 50-pixel left margin apply to the whole view within its parent.
        setLayoutParams(mainLayout);
    }

    /**
     * After this the timer cannot schedule again; only restartWaiting schedules a new hide.
     */
    public void cancelWaiting() {
        m_waitingtimer.cancel();
    }

    public void hideProcess() {
        pd.hide();
    }

    public void showProcess() {
        pd.show();
    }

    /**
     * Tolerates a missing or failing WebView but keeps the reference, so enableWebview still
     * reports true afterwards; closeWebView clears the reference instead.
     */
    public void closeView() {
        if (mWebView != null) {
            try {
                mWebView.stopLoading();
                mWebView.clearHistory();
                mWebView.clearView();
                mWebView.destroy();
            } catch (Exception e) {
                Log.w("closeView", e);
            }
        }

        pd.dismiss();
    }

    public boolean enableWebview() {
        return mWebView != null;
    }

    /**
     * Requires a WebView to exist; setting it to null lets the next loadUrl build a fresh one.
     */
    public void closeWebView() {
        mWebView.stopLoading();
        mWebView.clearHistory();
        mWebView.clearView();
        mWebView.destroy();
        mWebView = null;
        pd.dismiss();
    }

    /**
     * Bound to the looper of the thread that constructs the view, so dialog calls from timer
     * threads run there. A what of 0 shows the dialog, 1 hides it, and other values are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0:
                            showProcess();
                            break;
                        case 1:
                            hideProcess();
                            break;
                    }
                }
            } catch (Exception e) {

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the timer thread, so it posts the hide instead of touching the dialog, then cancels
     * its own timer because each timer is used once.
     */
    class HideProgressTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
            cancelWaiting();
        }
    }

    /**
     * Shows the spinner and replaces any pending hide with a new one due in 10000 ms. Calling it
     * twice, 5 seconds apart, hides the spinner 10 seconds after the second call.
     */
    public void restartWaiting() {
        handler.sendEmptyMessage(0);
        m_waitingtimer.cancel();
        m_waitingtimer = new Timer();
        m_waitingtimer.schedule(new HideProgressTask(), 10000);
    }

    public void createPoseidonWebView() {

        mWebView = new WebView(ctx);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setSupportMultipleWindows(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("shouldOverrideUrlLoading", url);
                if (notifyer != null) {
                    notifyer.onUrlLoading(url);
                }
                // Returning true stops the WebView from navigating on its own; the page changes
                // only if the notifyer calls loadUrl.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler,
                                           SslError error) {
                // Cancelling stops the load of any page with a certificate error instead of going
                // on with it.
                handler.cancel();
            }
        });
        mWebView.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // Full progress hides the spinner with the same message as the ten-second
                        // timeout.
                        if (progress == 100) {
                            handler.sendEmptyMessage(1);
                        }
                        super.onProgressChanged(view, progress);
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        // The notifyer's return value goes back to the WebView; under the
                        // WebChromeClient contract, true means the notifyer will confirm or cancel
                        // the result itself.
                        if (notifyer != null)
                            return notifyer.onJsAlert(view, url, message, result);
                        return super.onJsAlert(view, url, message, result);
                    }

                    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                        System.out.println("invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber
                                + " - " + message);
                        super.onConsoleMessage(message, lineNumber, sourceID);
                    }

                }
        );

        showLoading("I'm Loading...Wait for me...");
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // getCrossWidth returns 0, so all margins are 0 and the WebView fills the layout.
        int nleft = getCrossWidth() / 2;
        int ntop = getCrossWidth() / 2;
        layoutParams.setMargins(nleft, ntop, nleft, ntop);
        mWebView.setLayoutParams(layoutParams);

        addView(mWebView);
        closeButton.bringToFront();
    }

    private int getCrossWidth() {
        return 0;
    }

    public void showLoading(String message) {
        messageBar.setText("  " + message + "  ");
        pd.setTitle(message);
        showProcess();
    }

    public void showMessage(String message) {
        messageBar.setText("  " + message + "  ");
    }

    /**
     * Releases the dialog and the timer but not the WebView; closeWebView or closeView does that.
     */
    public void destroy() {
        if (pd != null) {
            pd.dismiss();
        }
        m_waitingtimer.cancel();
    }

    public void loadUrl(String url) {
        if (mWebView == null) {
            createPoseidonWebView();
        }
        // url must be non-null. Script URLs run in the current page and leave pageUrl unchanged:
        // after loading a page and then javascript:submit(), getPageUrl still returns the page.
        if (!url.startsWith("javascript:")) {
            pageUrl = url;
        }
        mWebView.loadUrl(url);
    }

    /** The page last loaded, not counting scripts run in it. */
    public String getPageUrl() {
        return pageUrl;
    }

    /**
     * Implemented by the owner of the view to route navigation and alerts.
     */
    public interface ViewNotifyer {
        void onUrlLoading(String url);

        boolean onJsAlert(WebView view, String url, String message, JsResult result);
    }
}
