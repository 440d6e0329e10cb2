/*
 * Drives MainActivity under Robolectric through the QQ login flows. Each test builds the activity,
 * takes the JavaScript bridge registered on its WebView as "AndroidBridge", and gets a fresh local
 * HTTP server. Tests call the WebView and chrome client callbacks directly, then idle the main
 * looper so that work posted there runs before the assertions. The popup helpers check the
 * activity's secondaryWebView and the root layout's child count, which goes from two to three
 * while a popup is open.
 */
package com.elterex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** QQ quick login, the popup login window and the login ticket exchange. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainActivity main;
    private MainActivity.AndroidBridge bridge;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is read from the shadow instead of being constructed, so tests call the same
        // instance that page JavaScript would reach.
        bridge = (MainActivity.AndroidBridge) shadowOf(main.webView).getJavascriptInterface("AndroidBridge");
        server = TestSupport.startServer();
    }

    @After
    public void stop() {
        // A zero delay stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void qqSchemesStartTheQqClientAndLoginPagesGetTheHook() {
        AppWebViewClient client = (AppWebViewClient) shadowOf(main.webView).getWebViewClient();
        client.shouldInterceptRequest(main.webView, TestSupport.request("wtloginmqq://ptlogin/qlogin?p=1", false));
        // Idling lets any start posted from the intercept callback run before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wtloginmqq://ptlogin/qlogin?p=1", shadowOf(main).getNextStartedActivity().getDataString());

        bridge.interceptExternal("mqqapi://forward/url?src_type=web");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mqqapi://forward/url?src_type=web", started.getDataString());

        // With checkActivities on, starting an intent that no activity resolves fails, so the mqq
        // scheme reaches the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.interceptExternal("mqq://im/chat");
        assertEquals(main.getString(R$string.no_app_to_open), ShadowToast.getTextOfLatestToast());

        // Only the ptlogin page gets the hook script; after the portal page finishes, no
        // JavaScript has been evaluated.
        client.onPageFinished(main.webView, "https://portal.example/");
        assertNull(shadowOf(main.webView).getLastEvaluatedJavascript());
        client.onPageFinished(main.webView, "https://xui.ptlogin2.qq.com/cgi-bin/xlogin");
        assertTrue(shadowOf(main.webView).getLastEvaluatedJavascript().contains("AndroidBridge.interceptExternal"));
    }

    private WebView openPopup() {
        MainWebChromeClient chrome = (MainWebChromeClient) shadowOf(main.webView).getWebChromeClient();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        // The transport is how the new WebView is handed back through message.obj, as
        // onCreateWindow requires.
        message.obj = main.webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(main.webView, false, true, message));
        WebView popup = main.secondaryWebView;
        // Index 2 means the popup sits above the two children already in the root layout, which
        // matches the count of 2 checked after closing.
        assertSame(popup, ((FrameLayout) main.findViewById(R$id.rootLayout)).getChildAt(2));
        assertTrue(shadowOf(popup).getWebViewClient() instanceof LoginAwareWebViewClient);
        assertEquals(1, ((MainWebChromeClient) shadowOf(popup).getWebChromeClient()).mode);
        return popup;
    }

    private void assertPopupClosedAndPortalReloaded(int reloads) {
        assertNull(main.secondaryWebView);
        assertEquals(2, ((FrameLayout) main.findViewById(R$id.rootLayout)).getChildCount());
        assertEquals(reloads, shadowOf(main.webView).getReloadInvocations());
    }

    @Test
    public void popupLoginWindowClosesWhenBackOnThePortal() {
        WebView popup = openPopup();
        LoginAwareWebViewClient client = (LoginAwareWebViewClient) shadowOf(popup).getWebViewClient();
        client.onPageFinished(popup, "https://portal.example/login");
        assertFalse(main.secondaryActive);

        // Returning false lets the popup load the QQ authorize page itself, and the call also sets
        // main.ready.
        assertFalse(client.shouldOverrideUrlLoading(popup, TestSupport.request("https://graph.qq.com/oauth2.0/authorize", true)));
        assertTrue(main.ready);
        client.onPageFinished(popup, "https://portal.example/callback");
        client.onPageFinished(popup, "https://portal.example/callback");
        // The callback page finishes twice and the clock then advances 1200 ms, yet exactly one
        // reload is expected, so a repeated finish must not reload twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertPopupClosedAndPortalReloaded(1);

        WebView second = openPopup();
        ((MainWebChromeClient) shadowOf(second).getWebChromeClient()).onCloseWindow(second);
        assertPopupClosedAndPortalReloaded(2);
    }

    @Test
    public void ticketExchangeStoresCookiesAndReloadsThePortal() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/exchange", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
            // Any query other than ticket=bad gets 200, and a length of -1 sends no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().equals("ticket=bad") ? 401 : 200, -1);
            exchange.close();
        });
        String url = TestSupport.base(server) + "/exchange?ticket=good";
        openPopup();
        bridge.exchangeTicket(url);
        // This second call is made while the first is still running, and the request count of 1
        // shows it never reaches the server.
        bridge.exchangeTicket(url);
        // await keeps pumping the main looper while the exchange runs on another thread.
        TestSupport.await(() -> !main.exchangeInProgress);
        assertEquals(1, requests.get());
        assertTrue(CookieManager.getInstance().getCookie(url).contains("session=abc"));
        assertTrue(shadowOf(main.webView).getLastLoadedUrl().startsWith("https://portal.example/?auth_sync="));
        assertNull(main.secondaryWebView);

        bridge.exchangeTicket(TestSupport.base(server) + "/exchange?ticket=bad");
        TestSupport.await(() -> !main.exchangeInProgress);
        // The toast reports the status code of the 401 response.
        assertEquals("登录同步失败：HTTP 401", ShadowToast.getTextOfLatestToast());
    }
}
