package com.elterex.app;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Applies the result of an exchange on the UI side.
 */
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
        // Cleared on success and on failure alike.
        activity.exchangeInProgress = false;
        if (loggedIn) {
            // Flushed before the popup is removed, so its cookies are stored.
            CookieManager.getInstance().flush();
            activity.removeSecondaryWebView();
            // The timestamp makes the URL differ from any earlier load of the page.
            String url = "https://portal.example/?auth_sync=" + System.currentTimeMillis();
            WebView webView = activity.webView;
            if (webView != null) {
                webView.loadUrl(url);
            }
            Toast.makeText(activity, "登录状态已同步到App", Toast.LENGTH_SHORT).show();
        } else {
            Log.w("PortalApp", "票据交换失败: " + message);
            Toast.makeText(activity, "登录同步失败：" + message, Toast.LENGTH_SHORT).show();
        }
    }
}
