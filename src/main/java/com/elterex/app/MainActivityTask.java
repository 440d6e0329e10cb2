/*
 * Reloads MainActivity's page. Action 0 removes the secondary WebView and reloads the main one if
 * present; any other action reposts itself with action 0 through runOnUiThread, so it can start on
 * any thread and still touch views on the UI thread.
 */
package com.elterex.app;

import android.webkit.WebView;

public final class MainActivityTask implements Runnable {

    public final int action;

    public final MainActivity activity;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                activity.removeSecondaryWebView();
                WebView webView = activity.webView;
                if (webView != null) {
                    webView.reload();
                }
                break;
            }
            default: {
                activity.runOnUiThread(new MainActivityTask(activity, 0));
                break;
            }
        }
    }

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
