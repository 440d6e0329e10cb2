package com.elterex.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client for the popup WebView. It watches for the popup to come back to the base host after it
 * has navigated away.
 */
public final class LoginAwareWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public LoginAwareWebViewClient(MainActivity main) {
        this.activity = main;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        CookieManager.getInstance().flush();
        MainActivity.injectQqLoginHooks(this.activity, webView, url);
        Uri parsed = Uri.parse(url);
        String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase();
        // ready is set once a navigation leaves the base host and is cleared when a new popup
        // opens. Landing on the base host after that schedules the task once, 1.2 s later.
        if (this.activity.ready && host.equals(this.activity.getBaseHost())) {
            // Stops further base-host page loads from scheduling it again.
            if (this.activity.secondaryActive) {
                return;
            }
            this.activity.secondaryActive = true;
            webView.postDelayed(new MainActivityTask(this.activity, 1), 1200L);
        }
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Uri requestUrl = webResourceRequest.getUrl();
        String scheme = requestUrl.getScheme() == null ? "" : requestUrl.getScheme().toLowerCase();
        if (scheme.equals("wtloginmqq") || scheme.equals("mqqapi") || scheme.equals("mqq")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, requestUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webView.post(new TaskRunnable(this, 5, intent));
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri requestUrl = webResourceRequest.getUrl();
        String scheme = requestUrl.getScheme() == null ? "" : requestUrl.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) {
            String host = requestUrl.getHost() != null ? requestUrl.getHost().toLowerCase() : "";
            // Both branches let the WebView load; leaving the base host also sets ready.
            if (!host.equals(this.activity.getBaseHost())) {
                this.activity.ready = true;
                return false;
            }
            return false;
        }
        MainActivity.handleExternalUri(this.activity, requestUrl);
        return true;
    }
}
