package com.elterex.app;

import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Mode 0 creates popups; mode 1 is set on each popup it creates.
 */
public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final int mode;

    public MainWebChromeClient(MainActivity main, int mode) {
        this.mode = mode;
        this.activity = main;
    }

    @Override
    public final void onCloseWindow(WebView webView) {
        switch (this.mode) {
            case 1:
                // A popup's window.close() runs the task on the UI thread; other modes keep
                // default handling.
                this.activity.runOnUiThread(new MainActivityTask(this.activity, 0));
                return;
            default:
                super.onCloseWindow(webView);
                return;
        }
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        switch (this.mode) {
            case 0:
                MainActivity main = this.activity;
                // Only one popup exists at a time: any old one is removed and both login flags
                // reset before the new one is built.
                main.removeSecondaryWebView();
                main.ready = false;
                main.secondaryActive = false;
                WebView popup = new WebView(main);
                main.secondaryWebView = popup;
                main.configureWebView(popup);
                main.secondaryWebView.addJavascriptInterface(main.new AndroidBridge(), "AndroidBridge");
                main.secondaryWebView.setWebViewClient(new LoginAwareWebViewClient(main));
                main.secondaryWebView.setWebChromeClient(new MainWebChromeClient(main, 1));
                main.secondaryWebView.setDownloadListener(new DownloadStartListener(main));
                ((FrameLayout) main.findViewById(R$id.rootLayout)).addView(main.secondaryWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ((WebView.WebViewTransport) message.obj).setWebView(main.secondaryWebView);
                // The transport must hold the new WebView before the message is sent; returning
                // true reports that a window was created.
                message.sendToTarget();
                return true;
            default:
                return super.onCreateWindow(webView, isDialog, isUserGesture, message);
        }
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        switch (this.mode) {
            case 0:
                // Both modes behave the same; returning true leaves completing result to
                // showJsDialog.
                MainActivity.showJsDialog(this.activity, message, null, result);
                return true;
            default:
                MainActivity.showJsDialog(this.activity, message, null, result);
                return true;
        }
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        switch (this.mode) {
            case 0:
                // Same as alert, with an extra button label for the confirm choice.
                MainActivity.showJsDialog(this.activity, message, "确定", result);
                return true;
            default:
                MainActivity.showJsDialog(this.activity, message, "确定", result);
                return true;
        }
    }
}
