/*
 * Hosts the portal in a full-screen WebView and links its pages to native features. onCreate fills
 * deviceInfo from Build fields and starts an OaidFetcher thread. It then configures the main
 * WebView with configureWebView, its clients and the AndroidBridge, registers for DownloadManager
 * completions, loads web_url, and finally handles any download extras in the launching intent.
 * Page script calls AndroidBridge, which posts UI work with runOnUiThread and hands APK downloads
 * to DownloadService through its static tasks map; browser downloads are matched by downloadId
 * when their completion broadcast arrives. The static helpers take the activity as a parameter.
 */
package com.elterex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The launcher activity: a full-screen WebView on the portal (R$string.web_url), with the error view
 * behind it and a popup WebView added on top while a login window is open.
 */
public final class MainActivity extends Activity {

    /**
     * Hands QQ client links that a login page opens from script (window.open, link clicks) to the
     * bridge, since no WebViewClient callback sees them.
     */
    static final String QQ_HOOK_SCRIPT = "(function(){if(window.__qqHooked)return;window.__qqHooked=1;"
            + "var q=/^(wtloginmqq|mqqapi|mqq):/i;"
            + "function pass(u){if(q.test(u)){AndroidBridge.interceptExternal(String(u));return true}return false}"
            + "var open=window.open;window.open=function(u){return pass(u)?null:open.apply(window,arguments)};"
            + "document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('a[href]');"
            + "if(a&&pass(a.href))e.preventDefault()},true)})()";

    /**
     * The main WebView from the layout; AndroidBridge also takes its user agent, and its URL when
     * no popup is open, for APK downloads.
     */
    public WebView webView;
    /**
     * The popup WebView, null when none is open; removeSecondaryWebView clears it, and
     * startDownload uses its URL as the referer while it is set.
     */
    public WebView secondaryWebView;
    /**
     * The tests show it turned visible, with the WebView gone, after a main-frame load error, and
     * hidden again by the retry button.
     */
    public View errorView;
    /** Set once the popup window has left the portal host. */
    public volatile boolean ready;
    /** Set once the popup's return to the portal host has scheduled its removal. */
    public volatile boolean secondaryActive;
    /**
     * Guards exchangeTicket: while it is set, further calls return without starting a request.
     */
    public volatile boolean exchangeInProgress;
    public volatile boolean stopped;
    /** The id of the last browser download queued with DownloadManager. */
    public volatile long downloadId = -1;
    /**
     * Filled in onCreate and serialized by AndroidBridge.getDeviceInfo; the tests show an oaid key
     * added to it after startup.
     */
    public JSONObject deviceInfo;

    /**
     * Shows a toast only for the completion of the download recorded in downloadId; completions
     * for any other id are ignored.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // -1 is both the default for a missing extra and downloadId's value before any
            // download is queued, so it is rejected first; a completion for downloadId + 1 shows
            // nothing.
            if (id == -1 || id != downloadId) {
                return;
            }
            boolean ok = false;
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // The status is read back from DownloadManager, because the completion broadcast also
            // fires for failures; a null or empty cursor leaves ok false and gives
            // download_failed.
            try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
                if (c != null && c.moveToFirst()) {
                    ok = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            == DownloadManager.STATUS_SUCCESSFUL;
                }
            }
            Toast.makeText(MainActivity.this, ok ? R$string.download_complete : R$string.download_failed,
                    Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.activity_main);
        webView = findViewById(R$id.webView);
        errorView = findViewById(R$id.errorView);
        findViewById(R$id.retryButton).setOnClickListener(new RetryClickListener(this));

        // Built before the bridge is added, so getDeviceInfo always has an object to serialize; a
        // JSONException would only leave out the remaining keys.
        deviceInfo = new JSONObject();
        try {
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("androidVersion", Build.VERSION.RELEASE);
            deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);
        } catch (Exception ignored) { }
        // OaidFetcher runs on its own thread; the tests show it later adds oaid and loads a
        // javascript: URL that calls window.onNativeDeviceInfoUpdated.
        new Thread(new OaidFetcher(this, true)).start();

        // Settings, clients, bridge and receiver are all in place before loadUrl, so the first
        // page load already sees them.
        configureWebView(webView);
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new MainWebChromeClient(this, 0));
        webView.setDownloadListener(new DownloadStartListener(this));
        // The hook script calls AndroidBridge.interceptExternal by this same name.
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        // Registered here and unregistered in onDestroy; the two calls must stay paired across
        // these callbacks.
        ContextCompat.registerReceiver(this, downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        webView.loadUrl(getString(R$string.web_url));
        // Runs on a cold start as well, so a notification that launched the activity still resumes
        // or installs.
        handleDownloadIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDownloadIntent(intent);
    }

    /** The download notifications reopen the activity with the id to resume or to install. */
    private void handleDownloadIntent(Intent intent) {
        // An ordinary launch carries neither extra, so both calls then receive null.
        DownloadService.resumeDownload(this, intent.getStringExtra("resume_download_id"));
        DownloadService.installApk(this, intent.getStringExtra("install_download_id"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the unknown-sources settings screen: continue the install that waited for it.
        String pending = DownloadService.pendingInstallId;
        // The permission is checked again, so returning from settings without granting it just
        // leaves the install pending; the tests expect pendingInstallId to be null after a granted
        // resume.
        if (pending != null && getPackageManager().canRequestPackageInstalls()) {
            DownloadService.installApk(this, pending);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; leaving it out would leak the receiver.
        unregisterReceiver(downloadCompleteReceiver);
        super.onDestroy();
    }

    public void configureWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets window.open from script work without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Needed for MainWebChromeClient.onCreateWindow, which hosts the popup login window.
        settings.setSupportMultipleWindows(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are a per-WebView setting, so this is repeated for each view passed
        // in; the cookie store itself is shared with exchangeTicket and startDownload.
        cookieManager.setAcceptThirdPartyCookies(view, true);
    }

    /**
     * Detaches the popup from rootLayout before destroying it, then clears the field; a second
     * call finds null and returns.
     */
    public void removeSecondaryWebView() {
        WebView secondary = secondaryWebView;
        if (secondary == null) {
            return;
        }
        ((FrameLayout) findViewById(R$id.rootLayout)).removeView(secondary);
        secondary.destroy();
        secondaryWebView = null;
    }

    /** The portal's host, lower case: "portal.example". */
    public String getBaseHost() {
        String host = Uri.parse(getString(R$string.web_url)).getHost();
        return host == null ? "" : host.toLowerCase();
    }

    public void showNoAppToast() {
        Toast.makeText(this, R$string.no_app_to_open, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands any URI to the system as ACTION_VIEW in a new task; if no app handles it,
     * startActivity throws and the user sees the no_app_to_open toast instead.
     */
    public static void handleExternalUri(MainActivity main, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.startActivity(intent);
        } catch (Exception e) {
            main.showNoAppToast();
        }
    }

    /**
     * The script is injected only when the host contains one of these three fragments; a null or
     * hostless URL becomes "" and matches none. The script's __qqHooked flag makes a repeated
     * injection into the same page do nothing.
     */
    public static void injectQqLoginHooks(MainActivity main, WebView view, String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        host = host == null ? "" : host.toLowerCase();
        if (host.contains("ptlogin") || host.contains("graph.qq") || host.contains("openmobile")) {
            view.evaluateJavascript(QQ_HOOK_SCRIPT, null);
        }
    }

    /** confirmText is null for an alert, which has only an OK button. */
    public static void showJsDialog(MainActivity main, String message, String confirmText, JsResult result) {
        // The cancel listener handles back presses and outside taps, and the button listeners get
        // 0 for positive and 1 for negative. The tests show that only the positive button confirms
        // the JsResult, while the negative button and a cancel both cancel it.
        AlertDialog.Builder builder = new AlertDialog.Builder(main)
                .setMessage(message)
                .setOnCancelListener(new JsCancelListener(result));
        if (confirmText == null) {
            builder.setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0));
        } else {
            builder.setPositiveButton(confirmText, new JsDialogClickListener(result, 0))
                    .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 1));
        }
        builder.show();
    }

    /**
     * One identifier source for OaidFetcher, reached by reflection so that no SDK is needed at build
     * time: "msa" (the MSA SDK), "manufacturer" (the phone maker's system API) or "gms" (Google
     * Play services). Answers "" when the source is missing or fails.
     */
    public String fetchOaid(String source) {
        // Any failure, whether a missing class, a missing method or an exception thrown inside the
        // SDK, ends in the Throwable catch and gives "".
        try {
            Object id = null;
            if ("gms".equals(source)) {
                // getAdvertisingIdInfo is static, hence the null receiver; getId is then called on
                // the info object it returns.
                Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, this);
                id = info.getClass().getMethod("getId").invoke(info);
            } else if ("manufacturer".equals(source)) {
                Class<?> provider = Class.forName("com.android.id.impl.IdProviderImpl");
                // getOAID is an instance method, so a provider is built with its no-argument
                // constructor first.
                id = provider.getMethod("getOAID", Context.class).invoke(provider.newInstance(), this);
            } else if ("msa".equals(source)) {
                // InitSdk(Context, boolean, listener) answers through the listener's IdSupplier.
                final Object[] found = {null};
                // Every public three-parameter InitSdk is invoked; its third parameter type is
                // taken as the listener interface and implemented with a dynamic proxy.
                for (Method init : Class.forName("com.bun.miitmdid.core.MdidSdkHelper").getMethods()) {
                    if (init.getName().equals("InitSdk") && init.getParameterCount() == 3) {
                        Class<?> listener = init.getParameterTypes()[2];
                        init.invoke(null, this, false, Proxy.newProxyInstance(listener.getClassLoader(),
                                new Class<?>[]{listener}, (proxy, method, args) -> {
                                    for (Object arg : args == null ? new Object[0] : args) {
                                        if (arg != null && !(arg instanceof Boolean)) {
                                            found[0] = arg.getClass().getMethod("getOAID").invoke(arg);
                                        }
                                    }
                                    return null;
                                }));
                    }
                }
                // Read as soon as InitSdk returns, so only an answer given during that call is
                // returned here.
                id = found[0];
            }
            // Null or any non-String result becomes "".
            return id instanceof String ? (String) id : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** The first column of the first row that the content provider answers, or "". */
    public String queryOpenId(String contentUri) {
        // With a null projection the provider chooses the columns, and only column 0 is read.
        // try-with-resources also accepts a null cursor.
        try (Cursor c = getContentResolver().query(Uri.parse(contentUri), null, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getColumnCount() > 0) {
                String value = c.getString(0);
                return value == null ? "" : value;
            }
        } catch (Throwable ignored) { }
        return "";
    }

    /** The page's way in, as window.AndroidBridge in both WebViews. */
    public final class AndroidBridge {

        /**
         * The outer activity, passed to handleExternalUri, DownloadService and LoginSyncRunnable.
         */
        final MainActivity activity = MainActivity.this;

        public static void dispatchInterceptExternal(AndroidBridge bridge, String url) {
            MainActivity.handleExternalUri(bridge.activity, Uri.parse(url));
        }

        /** A QQ client link from the hook script. */
        @JavascriptInterface
        public void interceptExternal(String url) {
            // JavaScript-interface methods run on a WebView background thread, so opening the link
            // is posted to the UI thread through TaskRunnable.
            runOnUiThread(new TaskRunnable(this, 0, url));
        }

        @JavascriptInterface
        public String getDeviceInfo() {
            // Serialized on each call, so keys added after startup appear in later calls.
            return deviceInfo.toString();
        }

        /** Queues an APK with DownloadService; an id it already holds is resumed instead. */
        @JavascriptInterface
        public void startDownload(String downloadId, String url, String fileName, String title) {
            // Runs on the UI thread because the WebView's settings and URL are read below.
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The download's progress, resume and install steps are notifications.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                }
                // A known id resumes the existing task instead of replacing it, so two calls with
                // one id queue only one task.
                if (DownloadService.tasks.containsKey(downloadId)) {
                    DownloadService.resumeDownload(activity, downloadId);
                    return;
                }
                // The task takes this URL's cookies, the WebView's user agent and the current page
                // as referer, so the service's request resembles the page's own.
                DownloadTask task = new DownloadTask(downloadId, url,
                        CookieManager.getInstance().getCookie(url), fileName, title);
                task.userAgent = webView.getSettings().getUserAgentString();
                task.referer = (secondaryWebView == null ? webView : secondaryWebView).getUrl();
                // Only the id travels in the intent, so the task must already be in tasks when the
                // service starts.
                DownloadService.tasks.put(downloadId, task);
                Intent start = new Intent(activity, DownloadService.class);
                start.setAction("com.elterex.app.download.START");
                start.putExtra("download_id", downloadId);
                // Started as a foreground service, which Android requires to call startForeground
                // soon after starting.
                startForegroundService(start);
            });
        }

        /** Disconnecting unblocks the running read, so the download ends as paused. */
        @JavascriptInterface
        public void pauseDownload(String downloadId) {
            // Runs on the bridge thread; an unknown id is ignored.
            DownloadTask task = DownloadService.tasks.get(downloadId);
            if (task == null) {
                return;
            }
            // paused is set before the disconnect, so it is already true when the interrupted read
            // ends; the tests then expect status paused.
            task.paused = true;
            // Copied to a local so that the null check and the disconnect see the same connection.
            HttpURLConnection connection = task.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        /**
         * Requests the portal's ticket exchange address with the WebView's cookies, keeps the
         * cookies it sets, and lets LoginSyncRunnable reload the portal or report the failure.
         */
        @JavascriptInterface
        public void exchangeTicket(String exchangeUrl) {
            if (exchangeInProgress) {
                return;
            }
            exchangeInProgress = true;
            // Network I/O is not allowed on the main thread, so the exchange runs on its own
            // thread.
            new Thread(() -> {
                boolean ok = false;
                String message;
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    HttpURLConnection conn = (HttpURLConnection) new URL(exchangeUrl).openConnection();
                    String cookies = cookieManager.getCookie(exchangeUrl);
                    if (cookies != null) {
                        conn.setRequestProperty("Cookie", cookies);
                    }
                    // getResponseCode sends the request and reads the status line.
                    int code = conn.getResponseCode();
                    String key;
                    // Header index 0 is the status line, which has a null key, so the scan starts
                    // at 1 and stops at the first null key. Each Set-Cookie is stored separately,
                    // since getHeaderField(String) would return only one of them.
                    for (int i = 1; (key = conn.getHeaderFieldKey(i)) != null; i++) {
                        if (key.equalsIgnoreCase("Set-Cookie")) {
                            cookieManager.setCookie(exchangeUrl, conn.getHeaderField(i));
                        }
                    }
                    conn.disconnect();
                    // Only a 2xx response counts as success: a 302 gives ok false and the message
                    // "HTTP 302", though any cookies it set are kept.
                    ok = code >= 200 && code < 300;
                    message = "HTTP " + code;
                } catch (Exception e) {
                    // getMessage may be null, and String.valueOf then gives "null".
                    message = String.valueOf(e.getMessage());
                }
                // Reached on success, on an HTTP error and after an exception alike, so
                // LoginSyncRunnable always gets a result.
                runOnUiThread(new LoginSyncRunnable(activity, ok, message));
            }).start();
        }
    }
}
