/*
 * Robolectric tests for the device info sent to the page and for browser downloads queued through
 * DownloadManager. A fake content provider is registered before the activity starts, so the
 * OaidFetcher thread started in onCreate can read an id from it; the tests then poll until the
 * page has been updated. The download test calls DownloadStartListener directly, then sends
 * completion broadcasts to check how MainActivity's receiver matches them against downloadId.
 */
package com.elterex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Browser downloads through DownloadManager, and device info with the OAID. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoAndBrowserDownloadTest {

    /** Stands for a phone maker's OpenId provider: answers one row holding {@link #openId}. */
    public static final class OpenIdProvider extends ContentProvider {
        /**
         * Static and volatile because Robolectric creates the provider instance while the value is
         * set from the test thread.
         */
        static volatile String openId;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores all arguments and answers one row with one column, the column queryOpenId reads
         * as column 0.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"OpenID"});
            cursor.addRow(new Object[]{openId});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts the app with the OpenId provider answering openId, and waits for the page's update. */
    private MainActivity startWithOpenId(String openId) throws Exception {
        OpenIdProvider.openId = openId;
        // Registered before the activity is built, so the provider exists when the fetcher thread
        // queries it.
        Robolectric.setupContentProvider(OpenIdProvider.class, "com.heytap.openid.provider");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fetch runs on another thread, so the test polls until the last load is a javascript:
        // URL instead of the portal.
        TestSupport.await(() -> shadowOf(main.webView).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(main.webView).getLastLoadedUrl().contains("window.onNativeDeviceInfoUpdated("));
        return main;
    }

    @Test
    public void openIdReachesDeviceInfoAndThePage() throws Exception {
        MainActivity main = startWithOpenId("a1b2c3d4e5f60718293a4b5c6d7e8f90");
        MainActivity.AndroidBridge bridge =
                (MainActivity.AndroidBridge) shadowOf(main.webView).getJavascriptInterface("AndroidBridge");
        // Parsing getDeviceInfo's text shows that oaid was added to the same object the bridge
        // serializes.
        JSONObject info = new JSONObject(bridge.getDeviceInfo());
        assertEquals("a1b2c3d4e5f60718293a4b5c6d7e8f90", info.getString("oaid"));
        assertTrue(info.has("model"));
        // The id also reaches the page inside the javascript: call.
        assertTrue(shadowOf(main.webView).getLastLoadedUrl().contains("a1b2c3d4e5f60718293a4b5c6d7e8f90"));
    }

    @Test
    public void allZeroOpenIdIsNotStored() throws Exception {
        MainActivity main = startWithOpenId("00000000-0000-0000-0000-000000000000");
        // With this answer from the provider, deviceInfo must have no oaid key at all.
        assertFalse(main.deviceInfo.has("oaid"));
    }

    @Test
    public void browserDownloadIsQueuedAndItsEndReported() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = "https://cdn.portal.example/files/guide.pdf";
        CookieManager.getInstance().setCookie(url, "token=t1");
        DownloadStartListener listener = (DownloadStartListener) shadowOf(main.webView).getDownloadListener();

        // DownloadManager can fetch only http and https, so a blob: URL gets the
        // download_unsupported toast instead.
        listener.onDownloadStart("blob:https://portal.example/1", "UA/1", null, "application/pdf", 10);
        assertEquals(main.getString(R$string.download_unsupported), ShadowToast.getTextOfLatestToast());

        // The content disposition supplies guide.pdf, the name checked at the end of the
        // destination path below.
        listener.onDownloadStart(url, "UA/1", "attachment; filename=guide.pdf", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // main.downloadId holds the id that enqueue returned, which finds the queued request in
        // the shadow.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(main.downloadId));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        // The request carries the cookie set above for this URL, the user agent handed to the
        // listener, and the WebView's current page as Referer.
        assertTrue(headers.contains(Pair.create("Cookie", "token=t1")));
        assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
        assertTrue(headers.contains(Pair.create("Referer", "https://portal.example/")));
        assertTrue(request.getDestination().getPath().endsWith("/Download/apk_install_cache/guide.pdf"));

        int toasts = ShadowToast.shownToastCount();
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, main.downloadId + 1));
        // The broadcast is delivered on the main looper, and idling runs onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, main.downloadId);
        // The receiver reads the status back from DownloadManager, so the status set on the shadow
        // request decides which toast the same broadcast produces.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R$string.download_complete), ShadowToast.getTextOfLatestToast());

        request.setStatus(DownloadManager.STATUS_FAILED);
        main.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R$string.download_failed), ShadowToast.getTextOfLatestToast());
    }
}
