package com.elterex.app;

import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final int mode;

    public MainWebChromeClient(MainActivity main, int i2) {
        this.mode = i2;
        this.activity = main;
    }

    @Override
    public final void onCloseWindow(WebView webView) {
        switch (this.mode) {
            case 1:
                MainActivity activity = this.activity;
                activity.runOnUiThread(new MainActivityTask(activity, 0));
                return;
            default:
                super.onCloseWindow(webView);
                return;
        }
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean z2, boolean z3, Message message) {
        switch (this.mode) {
            case 0:
                MainActivity main = this.activity;
                main.removeSecondaryWebView();
                main.ready = false;
                main.secondaryActive = false;
                WebView webView2 = new WebView(main);
                main.secondaryWebView = webView2;
                main.configureWebView(webView2);
                main.secondaryWebView.addJavascriptInterface(main.new AndroidBridge(null), "AndroidBridge");
                main.secondaryWebView.setWebViewClient(new LoginAwareWebViewClient(main));
                main.secondaryWebView.setWebChromeClient(new MainWebChromeClient(main, 1));
                main.secondaryWebView.setDownloadListener(new DownloadStartListener(main));
                ((FrameLayout) main.findViewById(R$id.rootLayout)).addView(main.secondaryWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ((WebView.WebViewTransport) message.obj).setWebView(main.secondaryWebView);
                message.sendToTarget();
                return true;
            default:
                return super.onCreateWindow(webView, z2, z3, message);
        }
    }

    @Override
    public final boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
        switch (this.mode) {
            case 0:
                MainActivity.showJsDialog(this.activity, str2, null, jsResult);
                return true;
            default:
                MainActivity.showJsDialog(this.activity, str2, null, jsResult);
                return true;
        }
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String str, String str2, JsResult jsResult) {
        switch (this.mode) {
            case 0:
                MainActivity.showJsDialog(this.activity, str2, "确定", jsResult);
                return true;
            default:
                MainActivity.showJsDialog(this.activity, str2, "确定", jsResult);
                return true;
        }
    }
}
