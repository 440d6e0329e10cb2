package com.elterex.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client for the main WebView. Only http and https load in place; every other scheme is handed off
 * by handleExternalUri.
 */
public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity main) {
        this.activity = main;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        // Writes cookies set by the finished page to persistent storage, so a login is kept if the
        // process is killed.
        CookieManager.getInstance().flush();
        MainActivity.injectQqLoginHooks(this.activity, webView, url);
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Only a failed top-level page swaps in the error view; a failed subresource leaves the
        // page showing.
        if (webResourceRequest.isForMainFrame()) {
            this.activity.webView.setVisibility(View.GONE);
            this.activity.errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Uri requestUrl = webResourceRequest.getUrl();
        // getScheme() is null for URIs without a scheme, and the empty string keeps equals() from
        // throwing. Lowercase because schemes are case-insensitive.
        String scheme = requestUrl.getScheme() == null ? "" : requestUrl.getScheme().toLowerCase();
        if (scheme.equals("wtloginmqq") || scheme.equals("mqqapi") || scheme.equals("mqq")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, requestUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This callback runs off the UI thread, so the intent is posted to the WebView. The
            // request still falls through to default handling below.
            webView.post(new TaskRunnable(this, 4, intent));
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri requestUrl = webResourceRequest.getUrl();
        String scheme = requestUrl.getScheme() == null ? "" : requestUrl.getScheme().toLowerCase();
        // false lets the WebView load it; true cancels the load after the URI is passed on.
        if (scheme.equals("http") || scheme.equals("https")) {
            return false;
        }
        MainActivity.handleExternalUri(this.activity, requestUrl);
        return true;
    }
}
