/*
 * Robolectric tests that start MainActivity before each test and then drive the clients onCreate
 * installed, read back from the ShadowWebView. They check the startup wiring, the error view and
 * retry, how AppWebViewClient routes portal links and other schemes, and how MainWebChromeClient
 * turns JS alerts and confirms into native dialogs and JsResult outcomes.
 */
package com.elterex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Opening the portal, the load error and retry, other apps' links, and JS dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private MainActivity main;
    private WebView webView;

    @Before
    public void start() {
        // setup() runs onCreate through onResume, so the portal load and the receiver registration
        // have already happened.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.webView;
    }

    @Test
    public void startLoadsThePortalInAConfiguredWebView() {
        ShadowWebView shadow = shadowOf(webView);
        // The test build's web_url is this portal address.
        assertEquals("https://portal.example/", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, main.errorView.getVisibility());
        assertTrue(shadow.getWebViewClient() instanceof AppWebViewClient);
        // onCreate gives the main WebView's chrome client mode 0.
        assertEquals(0, ((MainWebChromeClient) shadow.getWebChromeClient()).mode);
        assertTrue(shadow.getDownloadListener() instanceof DownloadStartListener);
        assertTrue(shadow.getJavascriptInterface("AndroidBridge") instanceof MainActivity.AndroidBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());
    }

    @Test
    public void mainFrameErrorShowsErrorViewAndRetryReloads() {
        AppWebViewClient client = (AppWebViewClient) shadowOf(webView).getWebViewClient();
        // A subresource failure (not the main frame) must leave the page visible; only the later
        // main-frame error swaps in the error view.
        client.onReceivedError(webView, TestSupport.request("https://portal.example/ad.js", false), null);
        assertEquals(View.VISIBLE, webView.getVisibility());

        client.onReceivedError(webView, TestSupport.request("https://portal.example/", true), null);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, main.errorView.getVisibility());

        // Loading about:blank first shows that retry reloads web_url itself rather than relying on
        // the last URL.
        webView.loadUrl("about:blank");
        main.findViewById(R$id.retryButton).performClick();
        assertEquals(View.GONE, main.errorView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherSchemesOpenInAnotherAppOrToast() {
        AppWebViewClient client = (AppWebViewClient) shadowOf(webView).getWebViewClient();
        // An https portal link returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestSupport.request("https://portal.example/a", true)));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Any other scheme is consumed: the call returns true and starts ACTION_VIEW on the same
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestSupport.request("weixin://dl/business", true)));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("weixin://dl/business", started.getDataString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // leads to handleExternalUri's catch and its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, TestSupport.request("weixin://dl/business", true));
        assertEquals(main.getString(R$string.no_app_to_open), ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric's JsResult records a cancel itself and hands only a confirm to its receiver. */
    private final List<JsResult> confirmed = new ArrayList<>();
    /**
     * Every JsResult handed out by jsResult, in order, so index i belongs to the i-th dialog.
     */
    private final List<JsResult> results = new ArrayList<>();

    private JsResult jsResult() {
        JsResult result = new JsResult(confirmed::add);
        results.add(result);
        return result;
    }

    private AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void jsAlertAndConfirmShowNativeDialogs() {
        MainWebChromeClient chrome = (MainWebChromeClient) shadowOf(webView).getWebChromeClient();

        assertTrue(chrome.onJsAlert(webView, "https://portal.example/", "hello", jsResult()));
        AlertDialog alert = latestDialog();
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click is delivered through the main looper, so idling runs the listener
        // before the next dialog is built.
        shadowOf(Looper.getMainLooper()).idle();

        chrome.onJsConfirm(webView, "https://portal.example/", "sure?", jsResult());
        AlertDialog confirm = latestDialog();
        // onJsConfirm supplies its own positive-button text, so showJsDialog takes its confirm
        // branch.
        assertEquals("确定", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        chrome.onJsConfirm(webView, "https://portal.example/", "again?", jsResult());
        // cancel() goes through the cancel listener rather than through a button.
        latestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the alert's OK reached confirm; the negative button and the cancel both ended as
        // cancelled.
        assertEquals(List.of(results.get(0)), confirmed);
        assertFalse(shadowOf(results.get(0)).wasCancelled());
        assertTrue(shadowOf(results.get(1)).wasCancelled());
        assertTrue(shadowOf(results.get(2)).wasCancelled());
    }
}
