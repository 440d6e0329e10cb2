package com.elterex.app;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

public final class LoginSyncRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean loggedIn;
    public final String message;

    public LoginSyncRunnable(MainActivity activity, boolean loggedIn, String message) {
        this.activity = activity;
        this.loggedIn = loggedIn;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.exchangeInProgress = false;
        if (loggedIn) {
            CookieManager.getInstance().flush();
            activity.removeSecondaryWebView();
            String url = "https://portal.example/?auth_sync=" + System.currentTimeMillis();
            WebView webView = activity.webView;
            if (webView != null) {
                webView.loadUrl(url);
            }
            Toast.makeText(activity, "\u767b\u5f55\u72b6\u6001\u5df2\u540c\u6b65\u5230App", Toast.LENGTH_SHORT).show();
        } else {
            Log.w("PortalApp", "\u7968\u636e\u4ea4\u6362\u5931\u8d25: " + message);
            Toast.makeText(activity, "\u767b\u5f55\u540c\u6b65\u5931\u8d25\uff1a" + message, Toast.LENGTH_SHORT).show();
        }
    }
}
